package cards.baranka.presentation.screens.registration

/**
 * Shows the keyboard for the code field once its panel has appeared.
 */
internal class DelayedInputCodeRunnable(private val runnable: ShowInputCodeRunnable) : Runnable {
    override fun run() {
        runnable.screen.showSoftKeyboard()
    }
}
