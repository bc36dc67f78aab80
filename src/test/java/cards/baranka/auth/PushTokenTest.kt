/*
 * Feeds a new push token to BarankaFMS with a saved phone and customer id, then polls the server
 * state until that customer holds the token.
 */
package cards.baranka.auth

import cards.baranka.StandIn
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.services.BarankaFMS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @Test
    fun newPushTokenReachesTheServerUnderTheUsersPhone() {
        StandIn.server.reset()
        UserInfo.phone = "79990000001"
        UserInfo.customerId = "101"
        Robolectric.setupService(BarankaFMS::class.java).onNewToken("token-1")

        waitFor("token on the server") {
            onServer { state ->
                state.getAsJsonArray("customers").map { it.asJsonObject }
                    .any { it.get("phone").asString == "79990000001" && it.get("pushToken").toString() == "\"token-1\"" }
            }
        }
    }
}
