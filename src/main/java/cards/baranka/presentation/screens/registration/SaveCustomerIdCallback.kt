/*
 * Callback whose error and fail handlers both do nothing, so results are ignored.
 */
package cards.baranka.presentation.screens.registration

import cards.baranka.data.callbacks.ICallbackBase

internal class SaveCustomerIdCallback : ICallbackBase {
    override fun error(throwable: Throwable) {
    }

    override fun fail(error: String) {
    }
}
