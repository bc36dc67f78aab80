package cards.baranka.presentation.screens.registration

/**
 * Shows the keyboard for the PIN field once its panel has appeared.
 */
internal class CreatePinCodeRunnable(private val listener: CreatePinCodeAnimatorListener) : Runnable {
    override fun run() {
        listener.screen.showSoftKeyboard()
    }
}
