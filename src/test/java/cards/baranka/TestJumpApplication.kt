package cards.baranka

import android.provider.Settings
import cards.baranka.data.server.ApiAddress
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The application under Robolectric (robolectric.properties): points the app's API setting at the
 * stand-in server before JumpApplication starts, and stops Koin after each test so that the next
 * test's application can start it again. The VM name is Android's own, so that Retrofit hands its
 * callbacks to the main thread as it does on a device.
 */
class TestJumpApplication : JumpApplication(), TestLifecycleApplication {
    override fun onCreate() {
        System.setProperty("java.vm.name", "Dalvik")
        ApiAddress.override = StandIn.server.baseUrl
        // a device always has a screen brightness; Robolectric's settings start empty
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        super.onCreate()
    }

    override fun beforeTest(method: Method?) {}

    override fun prepareTest(test: Any?) {}

    override fun afterTest(method: Method?) {
        stopKoin()
    }
}
