/*
 * Covers the phone-code login on AuthorizeActivity against the StandIn server. The tests run a
 * full login through park and agreement into MainActivity, a wrong code, and a code asked for
 * again too soon. Each test starts from freshStart, so the server state and the saved session are
 * empty.
 */
package cards.baranka.auth

import android.view.View
import android.widget.Button
import android.widget.EditText
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun logInWithTheCodeAndParkLandsInMainActivity() {
        val activity = freshStart()
        assertEquals("+7", activity.root().text(R.id.textPhoneCode))
        activity.logIn("9990000001", "Парк Север")
        // For this customer the agreement panel follows the park choice and must be accepted
        // before MainActivity is started.
        waitFor("agreement") { activity.findViewById<View>(R.id.agreementPanel).visibility == View.VISIBLE }
        activity.findViewById<Button>(R.id.buttonAcceptAgreement).performClick()
        waitFor("main") { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The phone is stored with the country digit 7 in front of the ten digits that were typed.
        assertEquals("79990000001", UserInfo.phone)
        assertEquals("101", UserInfo.customerId)
        assertEquals("Иван Петров", UserInfo.clientInfo?.name)
        assertTrue(UserInfo.appPages?.pages?.isNotEmpty() == true)
        // the code went to the server, not to the device log
        val code = StandIn.server.lastCode("79990000001")
        // The code the server made must not appear as code=<code> in any log message captured by
        // ShadowLog.
        assertTrue(ShadowLog.getLogs().none { "code=$code" in it.msg })
    }

    @Test
    fun wrongCodeShowsTheErrorText() {
        val activity = freshStart()
        activity.requestCode("9990000001")
        activity.findViewById<EditText>(R.id.editCode).setText("0")
        activity.findViewById<Button>(R.id.buttonConfirmCode).performClick()
        waitFor("error") { activity.findViewById<View>(R.id.textAuthError).visibility == View.VISIBLE }

        assertEquals("Неверный код. Попробуйте еще раз", activity.root().text(R.id.textAuthError))
        // The code panel stays open after a refusal, so the user can try again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.codePanel).visibility)
    }

    @Test
    fun secondRequestWithinRetryAfterShowsTheCountdown() {
        val activity = freshStart()
        activity.requestCode("9990000001")
        // Resending right after the first request falls inside the server's retry wait, so the app
        // shows a countdown and disables the resend button.
        activity.findViewById<Button>(R.id.buttonResendCode).performClick()
        waitFor("countdown") { activity.findViewById<View>(R.id.textTimer).visibility == View.VISIBLE }

        assertTrue(activity.root().text(R.id.textTimer).matches(Regex("Повторный запрос кода возможен через \\d+ сек\\.")))
        assertFalse(activity.findViewById<Button>(R.id.buttonResendCode).isEnabled)

        // The countdown stays with the code panel once the code is accepted.
        activity.findViewById<EditText>(R.id.editCode).setText(StandIn.server.lastCode("79990000001"))
        activity.findViewById<Button>(R.id.buttonConfirmCode).performClick()
        waitFor("parks") { activity.findViewById<View>(R.id.parksPanel).visibility == View.VISIBLE }
        // Once the parks panel is shown the timer is hidden, even if waiting time remains.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textTimer).visibility)
    }
}
