/*
 * Robolectric tests of withdrawing from the first card to its default requisite. They cover the
 * commission preview, the confirmed request and its row in the tickets list, a server refusal over
 * the limit, sum entry, the limits screen, and a refused tickets list. Some tests change the
 * server's state first (a requisite's name, a limit, the customer id), and the screen then loads
 * from that state.
 */
package cards.baranka.money

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.data.local.UserInfo
import cards.baranka.main.cards
import cards.baranka.main.logIn
import cards.baranka.main.openDashboard
import cards.baranka.main.text
import cards.baranka.main.waitFor
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.AppTextInputEditText
import cards.baranka.presentation.screens.LimitsScreen
import cards.baranka.presentation.screens.MoneyTakeScreen
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WithdrawTest {
    @Before
    fun setUp() = logIn()

    /** The first card's withdraw screen with its default requisite and limits loaded. */
    private fun openWithdraw(): Pair<MainActivity, View> {
        val activity = openDashboard()
        activity.cards().getChildAt(0).findViewById<Button>(R.id.button_card).performClick()
        val screen = activity.waitForScreen<MoneyTakeScreen>().requireView()
        // The limits view shows only after both the requisite and the limits have loaded.
        waitFor("requisite and limits") { screen.findViewById<View>(R.id.money_take_limits).isShown }
        return activity to screen
    }

    /**
     * setText puts the whole sum in at once, as a paste does.
     */
    private fun View.enterSum(sum: String) = findViewById<AppTextInputEditText>(R.id.money_take_sum_edit).setText(sum)

    /** Types the sum one key at a time at the cursor, as the keyboard does. */
    private fun View.typeSum(sum: String) = findViewById<AppTextInputEditText>(R.id.money_take_sum_edit).run {
        requestFocus()
        // selectionEnd is −1 with no selection, hence the clamp. Each one-character insert fires
        // the field's watchers separately.
        sum.forEach { text!!.insert(selectionEnd.coerceAtLeast(0), it.toString()) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the ticket row's layout
    fun withdrawAfterThePreviewAndTheRequestAppearsInTheList() {
        // A long name set on the server before the screen opens; the check below asks only that
        // the shown name starts with it.
        serverRequisites().first { it.get("id").asString == "r1" }.addProperty("name", "Моя карта по СБП для выплат за смены")
        val (activity, screen) = openWithdraw()
        assertTrue(screen.text(R.id.money_take_requisite_name).startsWith("Моя карта по СБП для выплат за смены"))
        // Kopecks are typed too, but the request and its preview take whole roubles.
        screen.typeSum("1200,67")
        waitFor("preview") { screen.text(R.id.money_take_preview).isNotEmpty() }
        // The kopecks are dropped, so from 1200: 1200 − 25.00 commission = 1175.00 credited.
        assertEquals("Комиссия: 25.00 ₽, к зачислению: 1175.00 ₽", screen.text(R.id.money_take_preview))

        screen.findViewById<View>(R.id.button_money_take_send).performClick()
        confirmYes()
        activity.resultScreen().requireView().findViewById<View>(R.id.button_money_result_ok).performClick()
        // Robolectric records the started tickets activity without launching it, so the test waits
        // for the recorded intent.
        waitFor("tickets opened") { shadowOf(activity).peekNextStartedActivity() != null }
        // 15000.5 − 1200 = 13800.5: only whole roubles leave the card, and the commission is not
        // taken from it again.
        assertEquals("13800.5", balance("c1"))

        // The recorded intent is built into the activity, and setup runs it through create, start
        // and resume.
        val tickets = Robolectric.buildActivity(ClientTicketsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = tickets.findViewById<RecyclerView>(R.id.client_tickets_list)
        waitFor("ticket row") { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("1200 ₽ ", row.text(R.id.sumTv))
        // NATIVE graphics mode gives real text widths, so this checks that the name ends before
        // the status begins.
        assertTrue(row.findViewById<View>(R.id.taxiNameTv).right <= row.findViewById<View>(R.id.ticketStatusTv).left)
        assertEquals("Заявки на вывод за всё время", tickets.findViewById<TextView>(R.id.client_tickets_pretext).text.toString())
    }

    @Test
    fun anAmountOverTheLimitIsRefusedWithTheServerText() {
        // A 400 withdrawal maximum is set on the server before the screen loads its limits.
        StandIn.server.state.getAsJsonObject("settings").getAsJsonObject("limits").addProperty("withdrawMax", 400)
        val (activity, screen) = openWithdraw()
        screen.enterSum("500")
        // The refusal shows after entering the sum, with no send tap, and the balance is
        // untouched.
        assertEquals("Максимальная сумма вывода — 400 ₽", activity.errorText())
        assertEquals("15000.5", balance("c1"))
    }

    @Test
    fun aPastedSumThatStartsWithItsPointKeepsItsFraction() {
        val (_, screen) = openWithdraw()
        screen.enterSum(".5")
        // The leading zero is added and the .5 kept.
        assertEquals("0.5 ₽", screen.text(R.id.money_take_sum_edit))
    }

    @Test
    fun theLimitsScreenShowsTheLimits() {
        val (activity, screen) = openWithdraw()
        screen.findViewById<View>(R.id.money_take_limits).performClick()
        val limits = activity.waitForScreen<LimitsScreen>().requireView()
        // Grouped amounts use non-breaking spaces, which are replaced before comparing.
        assertEquals("0 из 50 000 ₽", limits.text(R.id.tvDayLimitValue).replace('\u00A0', ' '))
        assertEquals("100 ₽", limits.text(R.id.tvMinApplicationValue).replace('\u00A0', ' '))
        assertEquals("30 000 ₽", limits.text(R.id.tvMaxApplicationValue).replace('\u00A0', ' '))
        assertEquals("1 %", limits.text(R.id.tvCommissionValue))
        // The row for a minimum balance is hidden with these limits.
        assertEquals(View.GONE, limits.findViewById<View>(R.id.llMinBalance).visibility)
    }

    @Test
    fun aRefusedTicketListShowsTheServerText() {
        // The server refuses the ticket list for this customer id; no intent is needed to build
        // the activity.
        UserInfo.customerId = "999"
        val tickets = Robolectric.buildActivity(ClientTicketsActivity::class.java).setup().get()
        waitFor("refusal") { tickets.findViewById<TextView>(R.id.client_tickets_pretext).text.isNotEmpty() }
        assertEquals(View.VISIBLE, tickets.findViewById<View>(R.id.client_tickets_empty).visibility)
    }
}
