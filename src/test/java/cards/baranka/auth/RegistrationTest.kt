/*
 * Runs the self-registration form of RegistrationScreen against the server. The tests cover a full
 * sign-up with code and PIN, the apply button's rules for required fields and the agreement box,
 * and a code request refused as too soon. openAndFillForm provides the shared path up to a filled
 * form with a photo, which all three tests need. The first test then follows the code and PIN
 * panels to the success screen and checks what the server stored.
 */
package cards.baranka.auth

import android.view.View
import android.widget.Button
import android.widget.EditText
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.screens.registration.RegistrationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /** A new phone chooses a park to register in and fills its whole form. */
    private fun openAndFillForm(activity: AuthorizeActivity, phone: String = "9995550001"): RegistrationScreen {
        activity.findViewById<EditText>(R.id.editPhone).setText(phone)
        activity.findViewById<Button>(R.id.buttonRegister).performClick()
        waitFor("parks") { activity.findViewById<View>(R.id.parksPanel).visibility == View.VISIBLE }
        activity.root().button("Парк Север").performClick()
        // The wait is for a non-empty fieldsMap, not just the fragment, so the getValue lookups
        // below find their inputs.
        waitFor("form") { activity.supportFragmentManager.fragments.any { it is RegistrationScreen && it.fieldsMap.isNotEmpty() } }
        val screen = activity.supportFragmentManager.fragments.filterIsInstance<RegistrationScreen>().single()
        screen.fieldsMap.getValue("lastName").editText!!.setText("Иванов")
        screen.fieldsMap.getValue("firstName").editText!!.setText("Иван")
        screen.fieldsMap.getValue("license").editText!!.setText("1234567890")
        // The year 1990 is what the first test later expects at the end of the birth date text.
        pickDate(screen.fieldsMap.getValue("birthDate").editText!!, 1990, screen.childFragmentManager)
        screen.checkBoxFieldsMap.getValue("agree").checkBox.isChecked = true
        activity.root().button("Добавить фото").performClick()
        activity.pickPhoto()
        // Every field set above is filled and a photo is attached, so apply is expected to be
        // enabled; the tests go on from this state.
        waitFor("photo") { screen.mPhotoFile != null && screen.buttonApply.isEnabled }
        return screen
    }

    @Test
    fun registerThroughTheFormWithADateAndAPhoto() {
        val activity = freshStart()
        val screen = openAndFillForm(activity)
        assertTrue(screen.fieldsMap.getValue("birthDate").editText!!.text.endsWith(".1990"))
        screen.buttonApply.performClick()
        waitFor("code") { screen.inputCodeScreen!!.visibility == View.VISIBLE }
        screen.requireView().findViewById<EditText>(R.id.editRegistrationCode).setText(StandIn.server.lastCode("79995550001"))
        screen.requireView().findViewById<Button>(R.id.buttonConfirmRegistrationCode).performClick()
        waitFor("pin") { screen.requireView().findViewById<View>(R.id.pinScreen).visibility == View.VISIBLE }
        screen.requireView().findViewById<EditText>(R.id.editPin).setText("1234")
        screen.requireView().findViewById<Button>(R.id.buttonSavePin).performClick()
        waitFor("result") { activity.findViewById<View>(R.id.screen_registration_success).visibility == View.VISIBLE }

        assertEquals("Вы зарегистрированы", activity.root().text(R.id.screen_registration_success_title))
        // Exactly one registration must exist, since freshStart reset the server state.
        val registration = onServer { it.getAsJsonObject("registrations").entrySet().single().value.asJsonObject }
        assertEquals(1, registration.getAsJsonArray("files").size())
        // The date is searched for in the JSON text, where a string value ending in .1990 is
        // followed by its closing quote.
        assertTrue(registration.toString().contains(".1990\""))
        activity.findViewById<View>(R.id.registration_success_button_close).performClick()
        // Closing the success screen leads back to AuthorizeActivity.
        waitFor("logout") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(AuthorizeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun requiredFieldLeftEmptyBlocksApply() {
        val screen = openAndFillForm(freshStart())
        // Clearing one required field disables apply. Refilling it while the agreement box is
        // unchecked keeps apply disabled, so both conditions are needed.
        screen.fieldsMap.getValue("lastName").editText!!.setText("")
        assertFalse(screen.buttonApply.isEnabled)
        screen.checkBoxFieldsMap.getValue("agree").checkBox.isChecked = false
        screen.fieldsMap.getValue("lastName").editText!!.setText("Иванов")
        assertFalse(screen.buttonApply.isEnabled)
    }

    @Test
    fun codeAskedAgainTooSoonShowsTheWaitAndFreesApply() {
        val activity = freshStart()
        // The login code request for the same phone comes first, so the registration's own request
        // arrives within the server's retry wait.
        activity.requestCode("9990000001")
        val screen = openAndFillForm(activity, "9990000001")
        screen.buttonApply.performClick()
        waitFor("refusal") { screen.textErrorValidation.visibility == View.VISIBLE }

        assertTrue(screen.textErrorValidation.text.startsWith("Повторный запрос кода возможен через"))
        // After the refusal apply is enabled again, so the form can be sent once more.
        assertTrue(screen.buttonApply.isEnabled)
    }
}
