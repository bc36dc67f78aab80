/*
 * Exercises OnlineCashActivity after logIn. The tests cover creating a check and showing its QR,
 * the check list and opening a row, and the screen brightness the QR view sets and restores. They
 * also cover the write-settings request, deleting a check, and back on the first screen. open
 * starts the activity at the fragment chosen by a FragmentType and keeps its controller, so a test
 * can replay the lifecycle; openFromList goes through the list to a row's QR screen. Server data
 * is read and changed directly through serverCustomer and serverChecks between steps.
 */
package cards.baranka.cash

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import cards.baranka.R
import cards.baranka.main.logIn
import cards.baranka.main.waitFor
import cards.baranka.main.withText
import cards.baranka.main.serverCustomer
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.screens.cash.CashCheckListScreen
import cards.baranka.presentation.screens.cash.CashQRScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CashDeskTest {
    /**
     * Runs before each test, so every test starts logged in.
     */
    @Before
    fun setUp() = logIn()

    /**
     * Set by each open call. Tests that replay pause, stop, start and resume use the controller of
     * the last opened activity.
     */
    private lateinit var controller: ActivityController<OnlineCashActivity>

    private fun open(start: OnlineCashActivity.FragmentType): OnlineCashActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnlineCashActivity::class.java)
            .putExtra(OnlineCashActivity.START_FRAGMENT_KEY, start.ordinal)
        controller = Robolectric.buildActivity(OnlineCashActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Reads the system SCREEN_BRIGHTNESS setting, which TestJumpApplication sets to 128 before the
     * app starts.
     */
    private fun brightness() = Settings.System.getInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    /**
     * Returns null until a fragment is attached to the container.
     */
    private fun OnlineCashActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.onlineCashFragmentContainer)

    /** Opens the list and taps the row of the check; returns the activity showing its QR. */
    private fun openFromList(id: String): OnlineCashActivity {
        val activity = open(OnlineCashActivity.FragmentType.CHECK_LIST)
        waitFor("row") { activity.findViewById<RecyclerView>(R.id.checkListRecycler).withText("# $id") != null }
        assertEquals("Чеки, выставленные клиентам", activity.findViewById<TextView>(R.id.checkListPretext).text.toString())
        val rows = activity.findViewById<RecyclerView>(R.id.checkListRecycler)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.withText("# $id") != null }.performClick()
        waitFor("QR") { activity.screen() is CashQRScreen && activity.findViewById<TextView>(R.id.checkNumber) != null }
        return activity
    }

    @Test
    fun createdCheckShowsTheQrOfItsUrl() {
        val activity = open(OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN)
        // The card pager must be filled before a check is made, and the test then expects the
        // first card, c1, on the new check.
        waitFor("cards") { activity.findViewById<ViewPager2>(R.id.cashCardsPager).adapter?.itemCount == 2 }
        activity.findViewById<EditText>(R.id.cashAmount).setText("420")
        activity.findViewById<EditText>(R.id.cashClientPhone).setText("+79161112233")
        activity.findViewById<android.view.View>(R.id.buttonCreateCheck).performClick()
        waitFor("QR") { activity.screen() is CashQRScreen && activity.findViewById<TextView>(R.id.checkNumber) != null }

        // The new check is taken to be the last one in the customer's list on the server.
        val check = serverChecks().last()
        assertEquals("c1", check["cardId"].asString)
        assertEquals("+79161112233", check["clientPhone"].asString)
        val id = check["id"].asString
        assertEquals(id, activity.findViewById<TextView>(R.id.checkNumber).text.toString())
        assertEquals(checkUrl(id), activity.findViewById<ImageView>(R.id.checkImage).qrText())
    }

    @Test
    fun theListShowsTheChecksAndARowOpensItsQr() {
        val seeded = serverChecks()[0]
        // A second check is made by copying the seeded one with a new id and a fractional amount,
        // so the list must show the amount with its decimals.
        serverCustomer().getAsJsonArray("checks").add(seeded.deepCopy().apply {
            addProperty("id", "5002")
            addProperty("amount", 1050.05)
        })
        val list = open(OnlineCashActivity.FragmentType.CHECK_LIST)
        // Two rows are expected: the seeded check and its copy.
        waitFor("rows") { list.findViewById<RecyclerView>(R.id.checkListRecycler).childCount == 2 }
        assertNotNull(list.findViewById<RecyclerView>(R.id.checkListRecycler).withText("1050.05 ₽"))
        assertNotNull(list.findViewById<RecyclerView>(R.id.checkListRecycler).withText("350 ₽"))

        val activity = openFromList("5001")
        assertEquals("5001", activity.findViewById<TextView>(R.id.checkNumber).text.toString())
        assertEquals(checkUrl("5001"), activity.findViewById<ImageView>(R.id.checkImage).qrText())
    }

    @Test
    fun theQrRaisesTheBrightnessKeepsItsPlaceWhenTheAppReturnsAndRestoresItOnClose() {
        // Brightness starts at 100, so both the raise to 250 and the return to 100 can be seen.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        val activity = openFromList("5001")
        assertEquals(250, brightness())
        // Replaying the lifecycle, as if the app left and came back, must keep the QR screen
        // rather than return to the list.
        controller.pause().stop().start().resume()
        assertTrue(activity.screen() is CashQRScreen)
        activity.findViewById<ImageView>(R.id.buttonCancel).performClick()
        waitFor("list") { activity.screen() is CashCheckListScreen }
        assertEquals(100, brightness())
    }

    @Test
    fun withoutWriteAccessTheQrOpensItsSettingsPageOnce() {
        val app = RuntimeEnvironment.getApplication()
        // With WRITE_SETTINGS refused through app ops, the QR screen cannot change brightness and
        // opens the settings page instead.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = openFromList("5001")
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // After the round trip no second settings page is started.
        controller.pause().stop().start().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aDeletedCheckLeavesTheList() {
        val activity = openFromList("5001")
        val delete = {
            activity.findViewById<TextView>(R.id.buttonCheckDelete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // a refusal is shown, and the check stays open
        val check = serverChecks().first { it["id"].asString == "5001" }
        // Removing the check from the server first makes the first delete fail, and putting it
        // back lets the second delete succeed.
        serverCustomer().getAsJsonArray("checks").remove(check)
        delete()
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Не удалось выполнить запрос. Попробуйте позже." }
        assertTrue(activity.screen() is CashQRScreen)

        serverCustomer().getAsJsonArray("checks").add(check)
        delete()
        // The wait also covers the pretext, so the list has been reloaded before the rows are
        // checked.
        waitFor("list") { activity.screen() is CashCheckListScreen && activity.findViewById<TextView>(R.id.checkListPretext)?.text?.isNotEmpty() == true }

        // The check must be gone both from the server and from the shown rows.
        assertTrue(serverChecks().none { it["id"].asString == "5001" })
        assertNull(activity.findViewById<RecyclerView>(R.id.checkListRecycler).withText("# 5001"))
    }

    @Test
    fun backOnTheFirstScreenLeavesTheCashDesk() {
        val activity = open(OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN)
        waitFor("cards") { activity.findViewById<ViewPager2>(R.id.cashCardsPager).adapter?.itemCount == 2 }
        // On the first cash screen, back finishes the activity rather than moving to another
        // fragment.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
