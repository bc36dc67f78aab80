/*
 * Error-screen callback that does nothing when invoked; one shared instance.
 */
package cards.baranka.presentation.screens

internal object WithdrawLimitsFailCallback : MoneyErrorScreen.ICallback {
    override fun Callback() {
    }
}
