/*
 * Robolectric tests of the saved payment details ("requisites"). They cover adding a card bound
 * through the card web page, the bank-account form's required fields, renaming, and deleting. Each
 * test logs in, opens the dashboard, then the requisites list from the drawer, and drives views
 * directly. waitFor polls until the app's asynchronous loads settle. Outcomes are checked on
 * screen and in the server's own customer record, read through serverRequisites, so each test
 * shows that the app really sent the change.
 */
package cards.baranka.money

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.main.logIn
import cards.baranka.main.openDashboard
import cards.baranka.main.waitFor
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.CreateRequisiteScreenNew
import cards.baranka.presentation.screens.EditRequisiteScreenNew
import cards.baranka.presentation.screens.cashbox.CashWebViewScreen
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RequisitesTest {
    @Before
    fun setUp() = logIn()

    /** The new card requisite's form, named, with the card page opened from it. */
    private fun openCardPage(): Triple<MainActivity, View, WebView> {
        val activity = openDashboard()
        activity.openRequisites().findViewById<View>(R.id.button_add_requisite).performClick()
        val form = activity.waitForScreen<CreateRequisiteScreenNew>().requireView()
        // formInputs lists the name first, so a count of one means the form for the default card
        // type is up: it has no typed fields beyond the name.
        waitFor("card type form") { form.formInputs().size == 1 }
        form.formInputs()[0].setText("Карта для выплат")
        // A name alone is not enough, because the button stays off until a card is bound through
        // the page.
        assertFalse(form.findViewById<Button>(R.id.button_requisite_create).isEnabled)
        val web = activity.openCardPageOf(form)
        assertEquals(StandIn.server.baseUrl + "cardbind", shadowOf(web).lastLoadedUrl)
        return Triple(activity, form, web)
    }

    /** Taps the form's card page button; returns the page. */
    private fun MainActivity.openCardPageOf(form: View): WebView {
        // Child 0 of the fields table is the name row, so in the card form child 1 is the button
        // that opens the card page.
        form.findViewById<View>(R.id.list_requisite_fields).let { (it as android.view.ViewGroup).getChildAt(1) }.performClick()
        // The web screen's root view is the WebView itself, so the cast gives the page that
        // shouldOverrideUrlLoading is later called on.
        return waitForScreen<CashWebViewScreen>().requireView() as WebView
    }

    @Test
    fun addACardBoundThroughTheWebPageAndTheListShowsIt() {
        val (activity, form, web) = openCardPage()
        // This same Button is checked again after the page closes, so the test relies on the form
        // keeping the view held here.
        val create = form.findViewById<Button>(R.id.button_requisite_create)
        // what the page's script does: the card is recorded under the page's secret, then the page goes to .../success
        val secret = Regex("secret=([0-9a-f]+)").find(URL(StandIn.server.baseUrl + "cardbind").readText())!!.groupValues[1]
        // Binds the card on the server under the page's secret by a plain GET, the way the page's
        // script would.
        URL(StandIn.server.baseUrl + "cardbind/bind?secret=$secret&card=4111111111111111").readText()
        // Passing the success URL to the page's WebViewClient is how the app learns the binding
        // ended. The masked number is URI-encoded because it holds spaces and asterisks;
        // first_secret carries the secret from the page.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, StandIn.server.baseUrl +
            "cardbind/success?first_secret=$secret&card=" + Uri.encode("**** 1111"))
        waitFor("form back") { activity.supportFragmentManager.fragments.none { it is CashWebViewScreen } }
        assertEquals("Данные успешно добавлены", ShadowToast.getTextOfLatestToast())
        // Enabled now, without typing anything more, because a card is bound.
        assertTrue(create.isEnabled)

        create.performClick()
        // After creating, the list screen is again among the fragments; its view is the one whose
        // rows are read.
        val list = activity.supportFragmentManager.fragments.first { it is cards.baranka.presentation.screens.RequisitesScreenNew }.requireView()
        waitFor("new row") { "Карта для выплат" in list.rowNames() }
        // The server stores the masked number taken from the success URL as the requisite's
        // accountNumber.
        assertEquals("**** 1111", serverRequisites().first { it.get("name").asString == "Карта для выплат" }.get("accountNumber").asString)
    }

    @Test
    fun aPhoneLinkOrACardWithoutItsSecretFromTheCardPageIsNoCrash() {
        val (activity, form, first) = openCardPage()
        // The app should close the page on a tel: link, and the test waits for that instead of
        // expecting a dialer.
        shadowOf(first).webViewClient.shouldOverrideUrlLoading(first, "tel:88005553535")
        waitFor("form back") { activity.supportFragmentManager.fragments.none { it is CashWebViewScreen } }

        val web = activity.openCardPageOf(form)
        // This success URL has no first_secret, so the app is given a card without the secret that
        // proves the binding.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, StandIn.server.baseUrl + "cardbind/success?card=" + Uri.encode("**** 1111"))
        waitFor("form back") { activity.supportFragmentManager.fragments.none { it is CashWebViewScreen } }
        form.findViewById<Button>(R.id.button_requisite_create).performClick()
        // A card with no secret counts as not bound, and creating shows this error instead of
        // saving.
        assertEquals("Привяжите карту", activity.errorText())
        assertTrue(serverRequisites().none { it.get("name").asString == "Карта для выплат" })
    }

    @Test
    fun aRequiredFieldLeftEmptyKeepsTheAddButtonOff() {
        val activity = openDashboard()
        activity.openRequisites().findViewById<View>(R.id.button_add_requisite).performClick()
        val form = activity.waitForScreen<CreateRequisiteScreenNew>().requireView()
        waitFor("form") { form.formInputs().isNotEmpty() }
        form.findViewById<View>(R.id.requisite_create_payment_layout).performClick()
        val types = form.findViewById<ListView>(R.id.payment_system_list)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.choose_payment_system_layout).visibility)
        // Position 2 (the third entry) is chosen, and the next line confirms it is the bank
        // account type.
        types.performItemClick(types.adapter.getView(2, null, types), 2, 2)
        assertEquals("Банковский счёт", form.findViewById<android.widget.TextView>(R.id.requisite_create_payment_name).text.toString())

        // List destructuring takes exactly the first four inputs, in form order, and throws if the
        // form has fewer.
        val (name, account, bik, lastName) = form.formInputs()
        name.setText("Счёт")
        account.setText("40817810000000000001")
        bik.setText("044525225")
        val create = form.findViewById<Button>(R.id.button_requisite_create)
        // Three of the four fields are filled, and the empty last-name field still keeps the
        // button off.
        assertFalse(create.isEnabled)
        lastName.setText("Петров")
        // No waitFor is needed, because the button's state follows setText at once.
        assertTrue(create.isEnabled)
    }

    @Test
    fun editTheNameOfARequisiteKeepsItsBank() {
        val activity = openDashboard()
        activity.openRequisites().rows()[0].findViewById<View>(R.id.requisite_edit_button).performClick()
        val form = activity.waitForScreen<EditRequisiteScreenNew>().requireView()
        waitFor("filled form") { form.formInputs().firstOrNull()?.text?.toString() == "Моя карта по СБП" }
        // Position 1 means the stored bank is selected. Saving before then would test a form whose
        // bank is not yet restored.
        waitFor("bank") { form.findViewById<Spinner>(R.id.spinner).selectedItemPosition == 1 }

        form.formInputs()[0].setText("Основная СБП")
        form.findViewById<View>(R.id.button_requisite_create).performClick()
        waitFor("saved") { serverRequisites()[0].get("name").asString == "Основная СБП" }
        // Only the name changed: the bank id and phone number are saved as they were.
        assertEquals("100000000111", serverRequisites()[0].getAsJsonObject("additional").get("sbp_bank_id").asString)
        assertEquals("+79990000001", serverRequisites()[0].get("accountNumber").asString)
        val list = activity.supportFragmentManager.fragments.first { it is cards.baranka.presentation.screens.RequisitesScreenNew }.requireView()
        // The server starts with a single requisite, so the renamed row is the whole list.
        waitFor("renamed row") { list.rowNames() == listOf("Основная СБП") }
    }

    @Test
    fun deleteARequisite() {
        val activity = openDashboard()
        val list = activity.openRequisites()
        // No confirmation dialog is answered here; deletion follows the tap.
        list.rows()[0].findViewById<View>(R.id.requisite_delete_button).performClick()
        // Both must be empty: the server copy, and the list once it has reloaded.
        waitFor("empty list") { serverRequisites().isEmpty() && list.rows().isEmpty() }
    }
}
