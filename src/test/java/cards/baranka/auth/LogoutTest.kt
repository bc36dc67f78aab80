/*
 * Starts from a saved session, logs out through the navigation menu and checks the way back to
 * phone entry. The saved phone and customer id make AuthorizeActivity go straight on to
 * MainActivity, which is then built from the intent it started. After the logout screen appears,
 * back must clear the phone and start AuthorizeActivity with the task-clearing flag. That new
 * AuthorizeActivity must show the phone panel without the loading view.
 */
package cards.baranka.auth

import android.content.Intent
import android.view.View
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.MainActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun logOutFromOutOfBarankaScreenBringsBackThePhoneEntry() {
        StandIn.server.reset()
        UserInfo.clear()
        UserInfo.phone = "79990000001"
        UserInfo.customerId = "101"
        // a saved session goes straight on to MainActivity
        val authorize = Robolectric.buildActivity(AuthorizeActivity::class.java).setup().get()
        waitFor("main") { shadowOf(authorize).peekNextStartedActivity() != null }
        // Robolectric does not launch started activities, so MainActivity is built here from the
        // intent AuthorizeActivity recorded.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(authorize).nextStartedActivity).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        waitFor("out of baranka") { main.findViewById<View>(R.id.out_of_baranka_button_close) != null }
        // Back leaves as the close button does: the dashboard does not come back.
        main.onBackPressed()

        assertNull(UserInfo.phone)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AuthorizeActivity::class.java.name, intent.component?.className)
        // The mask checks only that CLEAR_TASK is set, and other flags may be present too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val again = Robolectric.buildActivity(AuthorizeActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.phonePanel).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.authorizeLoading).visibility)
    }
}
