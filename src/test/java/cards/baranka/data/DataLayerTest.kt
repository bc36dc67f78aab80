/*
 * Tests parts of the data layer without the UI. It covers the device id and the icon cache
 * clean-up date set when the app starts, MainRepo's retry rule, InputFilterMinMax on a sum
 * followed by a currency sign, and that TaxiApi and the Koin-provided MainRepo both reach
 * StandIn.server. The private waitFor idles the main looper in 10 ms steps for up to 10 seconds.
 */
package cards.baranka.data

import android.os.Looper
import android.widget.EditText
import cards.baranka.JumpApplication
import cards.baranka.StandIn
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.local.DeviceInfo
import cards.baranka.data.local.IconCachePref
import cards.baranka.data.local.UserInfo
import cards.baranka.data.repo.MainRepo
import cards.baranka.data.server.ApiAddress
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.data.server.TaxiApi
import cards.baranka.di.createApiServiceJumpTaxi
import cards.baranka.di.createAppRetrofit
import cards.baranka.utility.InputFilterMinMax
import java.io.IOException
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * Returns null while IconCachePref.nextDate is empty; otherwise it parses the value with the
     * yyyy-MM-dd HH:mm formatter.
     */
    private fun cleanUpDate(): LocalDateTime? =
        IconCachePref.nextDate.takeIf { it.isNotEmpty() }?.let { LocalDateTime.parse(it, formatter) }

    @Test
    fun theStartMakesTheDeviceIdOnceAndSchedulesTheCacheCleanUp() {
        val app = RuntimeEnvironment.getApplication() as JumpApplication
        val id = DeviceInfo.deviceId
        // Only checks that the id parses as a UUID; fromString throws otherwise, which fails the
        // test.
        UUID.fromString(id)
        waitFor { cleanUpDate() != null }
        assertTrue(cleanUpDate()!! > LocalDateTime.now().plusHours(51))

        // The next start keeps the id, and a past date is cleaned up and moved on.
        IconCachePref.nextDate = "2000-01-01 00:00"
        // stopKoin clears the global Koin context so the repeated onCreate can start it again.
        stopKoin()
        app.onCreate()
        assertEquals(id, DeviceInfo.deviceId)
        // The !! holds because a date was stored just above; the wait ends once the start has
        // replaced the year-2000 date.
        waitFor { cleanUpDate()!!.year > 2000 }
        assertTrue(cleanUpDate()!! > LocalDateTime.now().plusHours(51))
    }

    @Test
    fun anIoErrorIsTriedTwiceAndReachesTheCallerOtherErrorsOnce() {
        var attempts = 0
        fun repo(error: Exception) = MainRepo(
            createApiServiceJumpTaxi(createAppRetrofit(OkHttpClient.Builder().addInterceptor {
                attempts++
                throw error
            }.build(), "http://127.0.0.1:1/")),
            RetrofitRunner()
        )
        val ioError = IOException("down")
        // updateCardBalance returns a Result; an IOException is tried twice and then handed back
        // as the same instance.
        assertEquals(ioError, runBlocking { repo(ioError).updateCardBalance("c1") }.exceptionOrNull())
        assertEquals(2, attempts)

        attempts = 0
        val other = IllegalArgumentException("bad")
        // Any other exception comes back after a single attempt.
        assertEquals(other, runBlocking { repo(other).updateCardBalance("c1") }.exceptionOrNull())
        assertEquals(1, attempts)
    }

    @Test
    fun theSumFilterChecksTheNumberBeforeTheCurrency() {
        val edit = EditText(RuntimeEnvironment.getApplication())
        edit.filters = arrayOf(InputFilterMinMax("0", "10000000"))
        edit.setText("0 ₽")
        // Inserting at index 1 of "0 ₽" puts the digit before the space; the filter accepts it
        // because the number part, 05 = 5, lies within 0..10000000.
        edit.text.insert(1, "5")
        assertEquals("05 ₽", edit.text.toString())
        edit.setText("1000000 ₽")
        edit.text.insert(7, "0")
        assertEquals("10000000 ₽", edit.text.toString())
        // Index 8 would make 100000001, above the maximum, so the insert is refused and the text
        // stays as it was.
        edit.text.insert(8, "1")
        assertEquals("10000000 ₽", edit.text.toString())
    }

    @Test
    fun taxiApiAndTheKoinReposAskTheServerOfTheSetting() {
        StandIn.server.reset()
        // After the reset, ApiAddress.override is expected to point at the StandIn server, so the
        // requests below go there.
        assertEquals(StandIn.server.baseUrl, ApiAddress.override)
        UserInfo.phone = "79990000001"
        UserInfo.customerId = "101"
        var cards: List<ApiResponseClientCards.CardInfo>? = null
        TaxiApi.getBDriverBalances(UserInfo.phone, object : ICallbackClientCards {
            override fun Success(list: List<ApiResponseClientCards.CardInfo>) {
                cards = list
            }

            override fun fail(error: String) = throw AssertionError(error)

            override fun error(throwable: Throwable) = throw throwable
        })
        waitFor { cards != null }
        assertEquals(listOf("c1", "c2"), cards!!.map { it.id })

        // Takes MainRepo from Koin's global context instead of building one, to check that the
        // injected instance uses the same server.
        val balance = runBlocking { GlobalContext.get().get<MainRepo>().updateCardBalance("c2") }
            .getOrThrow().response?.balance
        assertEquals(cards!![1].balance, balance)
    }
}
