/*
 * Runnable that logs an error-level marker and then logs the registration screen out.
 */
package cards.baranka.presentation.screens.registration

import timber.log.Timber

internal class LogoutRunnable(
    private val screen: RegistrationScreen,
) : Runnable {
    override fun run() {
        Timber.tag(screen.TAG).e("onRegistrationSuccessNew logout")
        screen.logout()
    }
}
