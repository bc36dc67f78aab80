/*
 * Takes a driver who came through auto-registration from login to a signed agent contract. The
 * test fills the passport number and address, picks the passport date, attaches a photo and
 * presses apply. It then checks that MainActivity was started, that UserInfo records the
 * agreement, and that the server state holds exactly one contract with the expected id for that
 * customer.
 */
package cards.baranka.auth

import android.widget.EditText
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.ContractScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContractTest {
    @Test
    fun driverFromAutoRegistrationSignsTheAgentContract() {
        val activity = freshStart()
        // Set after freshStart, which clears UserInfo, and before logIn, so the flag is already in
        // place when the park is chosen.
        UserInfo.fromAuthoregistration = true
        activity.logIn("9990000001", "Парк Север")
        // The form counts as ready once its passport date field exists, not merely once the
        // fragment is attached.
        waitFor("contract form") {
            activity.supportFragmentManager.fragments.any { it is ContractScreen && it.view?.findViewWithTag<EditText>("contractpassportDate") != null }
        }
        val screen = activity.supportFragmentManager.fragments.filterIsInstance<ContractScreen>().single()
        val form = screen.requireView()
        form.findEditAfter("Серия и номер паспорта *").setText("4510 123456")
        form.findEditAfter("Адрес регистрации *").setText("Москва, ул. Ленина, 1")
        pickDate(form.findViewWithTag("contractpassportDate"), 2015, screen.childFragmentManager)
        form.button("Добавить фото").performClick()
        activity.pickPhoto()
        waitFor("apply") { screen.buttonApply.isEnabled }
        screen.buttonApply.performClick()
        waitFor("main") { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(UserInfo.agreementApplied)
        val contracts = onServer { state ->
            state.getAsJsonArray("customers").map { it.asJsonObject }.first { it.get("phone").asString == "79990000001" }.getAsJsonArray("contracts")
        }
        assertEquals("AG-101", contracts.single().asJsonObject.get("contractId").asString)
    }
}
