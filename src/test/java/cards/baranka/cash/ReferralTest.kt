/*
 * Checks the two referral screens against the seeded server. ReferralActivity should show the
 * driver's code and conditions and copy the code to the clipboard when tapped. MainActivity's
 * bonuses page should list the invited drivers and the bonus total; that test first stamps every
 * referral and trip in the server state with the current time.
 */
package cards.baranka.cash

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.main.logIn
import cards.baranka.main.waitFor
import cards.baranka.main.withText
import cards.baranka.main.serverCustomer
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.ReferralActivity
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    @Before
    fun setUp() = logIn()

    @Test
    fun theReferralScreenShowsTheCodeAndConditions() {
        val activity = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        // The code arrives asynchronously, so the view stays empty until the server's answer is
        // handled on the main looper.
        waitFor("code") { activity.findViewById<TextView>(R.id.code).text.isNotEmpty() }

        assertEquals("IVAN101", activity.findViewById<TextView>(R.id.code).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.conditionsLabel).text.contains("500 ₽ за каждого приглашённого"))
        // Tapping the code area should put the code on the system clipboard, which is read back as
        // the first item of the primary clip.
        activity.findViewById<View>(R.id.codeSquareBuffer).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("IVAN101", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theBonusesScreenShowsAPeriodsDriversAndTotal() {
        // everything happens today, so the first period (this month) holds it all
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // The server's JSON is edited in place, so these changes must be made before the activity
        // is built and requests the data.
        for (d in serverCustomer().getAsJsonArray("referrals")) {
            d.asJsonObject.addProperty("date", now)
            d.asJsonObject.getAsJsonArray("trips").forEach { it.asJsonObject.addProperty("date", now) }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Page is built by hand; its type string picks the bonuses page, and the three
        // trailing nulls fill the remaining constructor fields.
        activity.openPage(ApiResponseGetAppPages.Page("REFERAL_BONUSES", "Бонусы за приглашения", null, null, null))
        // The ?. lets the wait start before the list has been inflated.
        waitFor("drivers") { activity.findViewById<RecyclerView>(R.id.referralDrivers)?.childCount == 2 }

        // Сергей К. made 20 trips (bonus 500), Олег М. 3 (no bonus)
        val drivers = activity.findViewById<RecyclerView>(R.id.referralDrivers)
        assertNotNull(drivers.withText("Сергей К."))
        assertNotNull(drivers.withText("Олег М."))
        assertEquals("Всего бонусов: 500", activity.findViewById<TextView>(R.id.referralTotalBonus).text.toString())
        // Counts the conditions rows laid out in their own list.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.referralConditions).childCount)
    }
}
