/*
 * Opens each navigation-drawer entry of MainActivity by its title and checks which fragment or
 * activity appears, which URL the web pages load, and that a recreated activity restores its own
 * web page. The open extension finds the menu item by title, opens the drawer, fires the item and
 * waits until the fragment state is no longer saved. Entries that start activities are checked
 * through Robolectric's record of started intents, not through the fragment container.
 */
package cards.baranka.main

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.activities.ReferralActivity
import cards.baranka.presentation.screens.AboutScreen
import cards.baranka.presentation.screens.BrandWebViewScreen
import cards.baranka.presentation.screens.ContactsWebViewScreen
import cards.baranka.presentation.screens.ExternalLinkScreen
import cards.baranka.presentation.screens.NewsDetailsScreen
import cards.baranka.presentation.screens.NewsScreen
import cards.baranka.presentation.screens.OutOfBarankaScreen
import cards.baranka.presentation.screens.RequisitesScreenNew
import cards.baranka.presentation.screens.RulesScreen
import cards.baranka.presentation.screens.StartScreen
import cards.baranka.presentation.screens.main.MainScreen
import cards.baranka.presentation.screens.referral.ReferralBonusesScreen
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @Before
    fun setUp() = logIn()

    private fun MainActivity.open(title: String) {
        val menu = findViewById<NavigationView>(R.id.nav_view).menu
        // first throws if no entry has exactly this title, so a renamed menu item fails the test
        // here.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
        openNavDrawer()
        menu.performIdentifierAction(item.itemId, 0)
        // Fragment transactions are refused while state is saved, so this waits until the manager
        // accepts them again.
        waitFor(title) { !supportFragmentManager.isStateSaved }
    }

    @Test
    fun eachDrawerEntryOpensItsScreen() {
        val activity = openDashboard()
        // Drops the intents the dashboard already fired, such as the start page, so the later
        // nextStartedActivity calls see only the drawer's.
        shadowOf(activity).clearNextStartedActivities()
        // linkedMapOf keeps insertion order, so the entries open one after another in this order,
        // each from the previous screen.
        val screens = linkedMapOf(
            "Мои балансы" to MainScreen::class.java, "Главная" to StartScreen::class.java,
            "Мои реквизиты" to RequisitesScreenNew::class.java, "Бонусы за приглашения" to ReferralBonusesScreen::class.java,
            "Новости" to NewsScreen::class.java, "Контакты" to ContactsWebViewScreen::class.java,
            "Деньги до зарплаты" to ExternalLinkScreen::class.java, "Запчасти" to ExternalLinkScreen::class.java,
            "Получи скидку" to ExternalLinkScreen::class.java, "Акции" to ExternalLinkScreen::class.java,
            "О парке" to BrandWebViewScreen::class.java, "О приложении" to AboutScreen::class.java,
            "Правила" to RulesScreen::class.java, "Выход" to OutOfBarankaScreen::class.java
        )
        for ((title, screen) in screens) {
            activity.open(title)
            // The view check makes sure the fragment has been created, not only added.
            waitFor(title) { screen.isInstance(activity.screen()) && activity.screen()?.view != null }
        }
        val activities = linkedMapOf(
            "Онлайн-касса" to OnlineCashActivity::class.java, "Заявки на вывод" to ClientTicketsActivity::class.java,
            "Пригласи друга" to ReferralActivity::class.java, "Начало работы" to ReferalActivity::class.java
        )
        for ((title, target) in activities) {
            activity.open(title)
            // The title is the assertion message, naming the entry that failed.
            assertEquals(title, target.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun webPagesLoadThePageUrlAndAboutShowsItsText() {
        val activity = openDashboard()
        activity.open("Запчасти")
        waitFor("parts page") { activity.screen() is ExternalLinkScreen && activity.screen()?.view != null }
        // A lambda, so each call reads the WebView of whichever fragment is shown at that moment.
        val web = { activity.screen()!!.requireView().findViewById<WebView>(R.id.web_view) }
        assertEquals(StandIn.server.baseUrl + "page/parts", shadowOf(web()).lastLoadedUrl)
        assertEquals("Запчасти", activity.screen()!!.requireView().text(R.id.header_title))

        activity.open("Контакты")
        waitFor("contacts page") { activity.screen() is ContactsWebViewScreen && activity.screen()?.view != null }
        // The URL is polled instead of read once, so the load may happen after the view exists.
        waitFor("contacts url") { shadowOf(web()).lastLoadedUrl == StandIn.server.baseUrl + "page/contacts" }

        activity.open("О приложении")
        waitFor("about") { activity.screen() is AboutScreen && activity.screen()?.view != null }
        assertTrue(activity.findViewById<TextView>(R.id.text_about).text.startsWith("Приложение водителя"))
    }

    @Test
    fun aRecreatedWebPageShowsItsOwnPageAfterLaterOnes() {
        val base = StandIn.server.baseUrl
        // Adds a custom brand page to the server's pages, then reloads UserInfo.appPages so the
        // drawer gains an entry with this title.
        StandIn.server.state.getAsJsonArray("pages").add(JsonParser.parseString(
            """{"type": "BRAND_CUSTOM_MENU_PAGE", "title": "Наши правила", "data": {"url": "${base}page/rules"}}"""))
        loadPages()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = { a: MainActivity -> a.screen()?.view?.findViewById<WebView>(R.id.web_view) }
        /** Opens the drawer entry; for the dashboard, then its web banner. */
        fun show(title: String) {
            // A var, because for the dashboard the screen to compare against becomes the dashboard
            // itself.
            var before = activity.screen()
            activity.open(title)
            if (title == "Главная") {
                waitFor("dashboard") { activity.screen() is StartScreen && activity.findViewById<View>(R.id.webBanner)?.isShown == true }
                before = activity.screen()
                activity.findViewById<View>(R.id.webBanner).performClick()
            }
            // A new screen that holds a WebView means the page, or the banner's page, has opened.
            waitFor(title) { activity.screen() !== before && web(activity) != null }
        }
        // each page's state as the system saves it before it ends the process
        val saved = listOf("Запчасти", "О парке", "Главная").map { title ->
            show(title)
            // saveInstanceState is called after pause and stop, and start and resume then bring
            // the activity back for the next entry.
            Bundle().also { controller.pause().stop().saveInstanceState(it).start().resume() }
        }
        // Changed after the saves, so a restored dashboard page that still loads page/promo must
        // have used its saved state, not the current server data.
        StandIn.server.state.getAsJsonArray("banners")[0].asJsonObject.addProperty("url", base + "page/loan")
        // Opening three more web pages after the saves means a restore that showed the latest page
        // instead of its own would fail.
        listOf("Деньги до зарплаты", "Наши правила", "Главная").forEach { show(it) }

        // A null title skips the header check for the banner page.
        val expected = listOf("page/parts" to "Запчасти", "page/brand" to "О парке", "page/promo" to null)
        for ((state, page) in saved.zip(expected)) {
            // setup(state) recreates the activity from the saved Bundle.
            val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
            waitFor("restored ${page.first}") { web(restored) != null }
            assertEquals(base + page.first, shadowOf(web(restored)).lastLoadedUrl)
            page.second?.let { assertEquals(it, restored.screen()!!.requireView().text(R.id.header_title)) }
        }
    }

    @Test
    fun aNewsItemOpensWithItsText() {
        val activity = openDashboard()
        activity.open("Новости")
        // Waits until the three seeded news entries are laid out.
        waitFor("news") { activity.findViewById<android.view.ViewGroup>(R.id.list_news_entries)?.childCount == 3 }
        val first = activity.findViewById<android.view.ViewGroup>(R.id.list_news_entries).getChildAt(0)
        assertEquals("Новые тарифы с понедельника", first.text(R.id.news_name))
        first.performClick()
        waitFor("news details") { activity.screen() is NewsDetailsScreen && activity.screen()?.view != null }
        val details = activity.screen()!!.requireView()
        assertEquals("Новые тарифы с понедельника", details.text(R.id.title_news))
        // contains lets the news text hold more than this sentence.
        assertTrue(details.text(R.id.text_news).contains("С понедельника действуют новые тарифы."))
    }
}
