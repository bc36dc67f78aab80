package cards.baranka

import cards.baranka.data.server.ApiAddress
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The application under Robolectric (robolectric.properties): points the app's API setting at the
 * stand-in server before JumpApplication starts, and stops Koin after each test so that the next
 * test's application can start it again.
 */
class TestJumpApplication : JumpApplication(), TestLifecycleApplication {
    override fun onCreate() {
        ApiAddress.override = StandIn.server.baseUrl
        super.onCreate()
    }

    override fun beforeTest(method: Method?) {}

    override fun prepareTest(test: Any?) {}

    override fun afterTest(method: Method?) {
        stopKoin()
    }
}
