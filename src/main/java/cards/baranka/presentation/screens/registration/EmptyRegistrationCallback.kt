/*
 * Implements every registration-with-auth callback as a no-op, for callers that must pass a
 * callback but ignore its outcome.
 */
package cards.baranka.presentation.screens.registration

import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth

class EmptyRegistrationCallback : ICallbackUserRegisterWithAuth {
    override fun Success(needSmsVerification: Boolean) {
    }

    override fun error(
        error: String?,
        errorType: String?,
    ) {
    }

    override fun error(throwable: Throwable) {
    }

    override fun timeoutError(seconds: Int) {
    }

    override fun fail(error: String) {
    }
}
