/*
 * Drives MainActivity's dashboard against the seeded server. It covers the card carousel, the
 * checks list and the banners, refreshing one card's balance, selecting a card by scrolling or by
 * its own button, and banners whose url names an in-app screen. Each test starts from logIn's
 * fresh state and openDashboard, and edits the server's JSON where a case needs other data.
 * Balance strings are matched exactly, including the space grouping, the decimal comma and the
 * trailing space.
 */
package cards.baranka.main

import android.view.View
import android.widget.TableLayout
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.screens.MoneyGetScreen
import cards.baranka.presentation.screens.StartScreen
import cards.baranka.presentation.utils.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before
    fun setUp() = logIn()

    @Test
    fun dashboardShowsTheCardsChecksAndBannersOfTheWidgets() {
        val activity = openDashboard()
        val first = activity.cards().getChildAt(0)
        assertEquals("Основной баланс", first.text(R.id.card_code))
        assertEquals("15 000,50 ₽ ", first.text(R.id.card_balance))
        assertEquals(View.GONE, first.findViewById<View>(R.id.card_frozen_balance_container).visibility)
        assertEquals(2, activity.cards().adapter!!.itemCount)

        val checks = activity.findViewById<android.view.ViewGroup>(R.id.checksLinearLayout)
        assertEquals(1, checks.childCount)
        assertEquals("# 5001", checks.getChildAt(0).text(R.id.checkId))
        assertEquals("350 ₽", checks.getChildAt(0).text(R.id.checkAmount))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webBanner).visibility)
        assertEquals(2, activity.findViewById<TableLayout>(R.id.tableMarketplaceBanner).childCount)
        // The start progress bar is gone once the dashboard has finished loading.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.startProgressBar).visibility)

        // the start page is shown on the first dashboard
        val started = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == ReferalActivity::class.java.name }
        assertEquals(StandIn.server.baseUrl + "page/start", started.getStringExtra(ReferalActivity.LOADING_URL))
    }

    @Test
    fun refreshingOneCardShowsItsNewBalance() {
        val activity = openDashboard()
        // The server value changes after the first load, so only a fresh request can show
        // 16000.25.
        serverCard("c1").addProperty("balance", 16000.25)
        activity.cards().getChildAt(0).findViewById<View>(R.id.loadingSpinner).performClick()
        waitFor("new balance") { activity.cards().getChildAt(0).text(R.id.card_balance) == "16 000,25 ₽ " }
        // The server card gains updateTime only when it handled the refresh request.
        assertTrue(serverCard("c1").has("updateTime"))
        // the refresh went to the server, and the driver's phone in its query not to the device log
        assertTrue(ShadowLog.getLogs().none { "phone=79990000001" in it.msg })
    }

    @Test
    fun swipingTheCardsSelectsTheCardInView() {
        val activity = openDashboard()
        activity.cards().smoothScrollToPosition(1)
        // The selection should follow the card that scrolls into view, with no click.
        waitFor("second card selected") { activity.selectedCardId == "c2" }

        // the frozen part is shown apart and taken off the balance
        val second = activity.cards().findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("2 200 ₽ ", second.text(R.id.card_balance))
        assertEquals("300 ₽ ", second.text(R.id.card_frozen_balance))
    }

    @Test
    fun theTopUpButtonActsOnItsOwnCard() {
        val activity = openDashboard()
        // Unlike the smooth scroll in the previous test, this jump is expected to leave the
        // selection alone, so only the button click can select the second card.
        activity.cards().scrollToPosition(1)
        waitFor("second card") { activity.cards().findViewHolderForAdapterPosition(1) != null }
        assertNotEquals("c2", activity.selectedCardId)
        activity.cards().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.button_card_2).performClick()
        waitFor("top-up screen") { activity.screen() is MoneyGetScreen }
        assertEquals("c2", activity.selectedCardId)
    }

    @Test
    fun anInternalLinkBannerOpensTheScreenItNamesAndAnUnknownNameTheDashboard() {
        // Sets the in-app name Out as the url of the second server banner before the dashboard
        // loads it.
        StandIn.server.state.getAsJsonArray("banners")[1].asJsonObject.addProperty("url", "Out")
        val activity = openDashboard()
        val banners = activity.findViewById<TableLayout>(R.id.tableMarketplaceBanner)
        waitFor("banners") { banners.childCount == 2 }
        // Right after the first load, withdraw acts on the first card.
        banners.getChildAt(0).performClick()
        // The withdraw form is recognised by its limits view being shown.
        waitFor("withdraw form of the first card") { activity.screen()?.view?.findViewById<View>(R.id.money_take_limits)?.isShown == true }
        assertEquals("c1", activity.selectedCardId)

        StandIn.server.state.getAsJsonArray("banners")[1].asJsonObject.addProperty("url", "Nowhere")
        // Setting the state to Start should make MainActivity load a fresh dashboard, which reads
        // the changed banner url.
        MainActivity.setAppState(AppState.Start)
        waitFor("dashboard banners") {
            activity.screen() is StartScreen && activity.findViewById<TableLayout>(R.id.tableMarketplaceBanner)?.childCount == 2
        }
        // Kept so a newly created StartScreen can be told apart from this one by identity.
        val dashboard = activity.screen()
        activity.findViewById<TableLayout>(R.id.tableMarketplaceBanner).getChildAt(0).performClick()
        waitFor("new dashboard") { activity.screen() is StartScreen && activity.screen() !== dashboard }
        assertNotSame(dashboard, activity.screen())
    }
}
