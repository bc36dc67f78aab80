/*
 * Sends each new Firebase messaging token to the server through TaxiApi as soon as Firebase
 * reports it. The service itself keeps no state.
 */
package cards.baranka.presentation.services

import cards.baranka.data.callbacks.ICallbackBase
import cards.baranka.data.server.TaxiApi

import com.google.firebase.messaging.FirebaseMessagingService

import timber.log.Timber

class BarankaFMS : FirebaseMessagingService() {

    override fun onNewToken(firebaseToken: String) {
        super.onNewToken(firebaseToken)
        registerClientPushToken(firebaseToken)
    }

    private fun registerClientPushToken(firebaseToken: String) {
        // Both failure callbacks only write to the log under the BarankaFMS tag. The token is not
        // retried here.
        TaxiApi.registerClientPushToken(firebaseToken, object : ICallbackBase {
            override fun fail(error: String) {
                Timber.tag("BarankaFMS").e("registerClientPushToken Fail: $error")
            }

            override fun error(throwable: Throwable) {
                Timber.tag("BarankaFMS").e("registerClientPushToken Error: %s", throwable.message)
            }
        })
    }
}
