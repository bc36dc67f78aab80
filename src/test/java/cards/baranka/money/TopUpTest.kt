/*
 * Robolectric tests of topping up the first card from the second ("Бонусный"). The sum is typed on
 * the top-up screen, confirmed in a dialog, and checked in the server's card balances. The server
 * starts with 15000.5 on c1 and 2500 on c2. Further tests cover a server refusal, an emptied sum,
 * closing the commentary with Enter, and Back.
 */
package cards.baranka.money

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import cards.baranka.R
import cards.baranka.main.cards
import cards.baranka.main.logIn
import cards.baranka.main.openDashboard
import cards.baranka.main.screen
import cards.baranka.main.text
import cards.baranka.main.waitFor
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.CommentaryScreen
import cards.baranka.presentation.screens.MoneyErrorScreen
import cards.baranka.presentation.screens.MoneyGetScreen
import cards.baranka.presentation.utils.getCurrency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopUpTest {
    @Before
    fun setUp() = logIn()

    /** The first card's top-up screen, its source balance being the other card ("Бонусный"), with this sum sent and confirmed. */
    private fun topUpFirstCard(sum: Int): MainActivity {
        val (activity, screen) = openTopUp()
        // Sending before the source card is loaded would top up from an unknown source.
        waitFor("source") { screen.text(R.id.source_name) == "Бонусный" }
        // The sum is set with its currency suffix, as the formatted field shows it.
        screen.findViewById<EditText>(R.id.money_get_sum_edit).setText("$sum ${getCurrency()}")
        screen.findViewById<View>(R.id.button_send_money_get).performClick()
        confirmYes()
        return activity
    }

    /** The dashboard's first card opened on its top-up screen. */
    private fun openTopUp(): Pair<MainActivity, View> {
        val activity = openDashboard()
        // button_card_2 on a card row opens top-up; WithdrawTest uses button_card for withdrawing.
        activity.cards().getChildAt(0).findViewById<Button>(R.id.button_card_2).performClick()
        return activity to activity.waitForScreen<MoneyGetScreen>().requireView()
    }

    @Test
    fun topUpACardFromAnotherAndBothBalancesChange() {
        val result = topUpFirstCard(500).resultScreen().requireView()
        assertEquals("Заявка успешно исполнена.", result.text(R.id.money_result_text))
        // 15000.5 + 500 = 15500.5 and 2500 − 500 = 2000. balance strips trailing zeros, so "2000"
        // is not "2000.00".
        assertEquals("15500.5", balance("c1"))
        assertEquals("2000", balance("c2"))
    }

    @Test
    fun aTopUpOverTheSourceBalanceShowsTheServerRefusal() {
        val activity = topUpFirstCard(3000)
        // The server counts 2 200 ₽ as available, so 3000 is refused and neither balance moves.
        assertEquals("Недостаточно средств на карте «Бонусный»: доступно 2 200 ₽", activity.errorText())
        assertEquals("15000.5", balance("c1"))
        assertEquals("2500", balance("c2"))

        // Back closes the refusal, a second Back leaves the screen.
        activity.onBackPressed()
        // The refusal overlay closes first, and the top-up screen is still underneath.
        waitFor("refusal closed") { activity.supportFragmentManager.fragments.none { it is MoneyErrorScreen && it.isCurrentScreenVisible() } }
        activity.onBackPressed()
        waitFor("dashboard") { activity.supportFragmentManager.fragments.none { it is MoneyGetScreen } }
    }

    @Test
    fun aClearedSumAndEnterInTheCommentaryKeepTheScreen() {
        val (activity, screen) = openTopUp()
        screen.findViewById<EditText>(R.id.money_get_sum_edit).setText("")
        // An empty sum turns sending off.
        assertFalse(screen.findViewById<View>(R.id.button_send_money_get).isEnabled)

        screen.findViewById<View>(R.id.money_get_commentary_layout).performClick()
        val commentary = activity.waitForScreen<CommentaryScreen>().requireView().findViewById<EditText>(R.id.text_commentary_edit)
        commentary.setText("За смену")
        // a hardware Enter sends a key-down and a key-up; the commentary closes once
        commentary.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // If each half of the key press closed a screen, the second would also pop the top-up
        // screen. The check below catches that.
        commentary.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("commentary closed") { activity.screen() !is CommentaryScreen }
        assertTrue(activity.screen() is MoneyGetScreen)
        // The commentary typed on its own screen is carried back to the top-up screen.
        assertEquals("За смену", screen.text(R.id.money_get_commentary_text))
    }

    @Test
    fun backBeforeAnythingIsEnteredLeavesTheScreen() {
        val (activity, _) = openTopUp()
        activity.onBackPressed()
        // With nothing entered, Back leaves at once, with no dialog to answer.
        waitFor("dashboard") { activity.screen() !is MoneyGetScreen }
    }
}
