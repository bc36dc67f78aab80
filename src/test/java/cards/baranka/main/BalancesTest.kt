/*
 * Opens the balances screen through the dashboard's history link and checks its transaction list
 * and the upgrade notice, after switching the upgrade flag on in the server's company settings.
 * The test runs on a fixed w360dp-h800dp screen.
 */
package cards.baranka.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.presentation.screens.main.MainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class BalancesTest {
    @Test
    fun theBalancesScreenShowsTheTransactionsOfTheCardAndTheUpgradeNotice() {
        logIn()
        // The flag is set after logIn because logIn resets the server state.
        StandIn.server.state.getAsJsonObject("settings").getAsJsonObject("company").getAsJsonObject("upgrade")
            .addProperty("active", true)
        val activity = openDashboard()
        activity.findViewById<View>(R.id.showHistoryText).performClick()
        waitFor("balances") { activity.screen() is MainScreen && activity.screen()?.view != null }
        val screen = activity.screen()!!.requireView()
        val list = screen.findViewById<RecyclerView>(R.id.main_transactions)
        // Both counts are needed: the adapter knows the rows as soon as the data arrives, but
        // getChildAt only finds them once they are laid out.
        waitFor("transactions") { list.adapter!!.itemCount == 3 && list.childCount == 3 }

        assertEquals("Поездки за смену", list.getChildAt(0).text(R.id.transaction_description))
        assertEquals("-500\u00A0₽", list.getChildAt(1).text(R.id.transaction_amount))
        assertEquals("Поездки за неделю", list.getChildAt(2).text(R.id.transaction_description))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.upgrade_notice).visibility)
        assertEquals("Доступна новая версия", screen.text(R.id.upgrade_title))
    }
}
