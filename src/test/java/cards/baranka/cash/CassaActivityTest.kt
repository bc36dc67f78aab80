/*
 * Starts CassaActivity with a price and a phone passed as intent extras, then checks against the
 * seeded server whether a check gets created without any user action. A well-formed phone should
 * yield a check whose phone, amount and QR link match. A short phone should leave the server's
 * checks untouched and keep the create form visible.
 */
package cards.baranka.cash

import android.content.Intent
import android.view.View
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import cards.baranka.R
import cards.baranka.main.logIn
import cards.baranka.main.waitFor
import cards.baranka.presentation.activities.CassaActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CassaActivityTest {
    @Before
    fun setUp() = logIn()

    /**
     * setup() takes the activity through create, start and resume, so any request the extras
     * trigger has already been sent when this returns.
     */
    private fun start(price: String, phone: String): CassaActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CassaActivity::class.java)
            .putExtra(CassaActivity.PRICE, price)
            .putExtra(CassaActivity.PHONE, phone)
        return Robolectric.buildActivity(CassaActivity::class.java, intent).setup().get()
    }

    @Test
    fun priceAndPhoneExtrasCreateTheCheckByThemselves() {
        val activity = start("250", "+79161234500")
        waitFor("check") { activity.findViewById<View>(R.id.cassa_check_layout).visibility == View.VISIBLE }

        val check = serverChecks().last()
        assertEquals("+79161234500", check["clientPhone"].asString)
        assertEquals(250.0, check["amount"].asDouble, 0.0)
        assertEquals(checkUrl(check["id"].asString), activity.findViewById<ImageView>(R.id.cassa_check_qr_code).qrText())
    }

    @Test
    fun aMalformedPhoneCreatesNoCheck() {
        val activity = start("250", "+7916123")
        waitFor("cards") { activity.findViewById<View>(R.id.cassa_loading).visibility == View.GONE }

        // For this test to pass, the seeded customer must hold exactly one check, so a count of 1
        // means nothing was added.
        assertEquals(1, serverChecks().size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cassa_create_check_layout).visibility)
    }
}
