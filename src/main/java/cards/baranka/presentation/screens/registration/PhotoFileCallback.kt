/*
 * Stores a newly created photo file on the registration screen, then re-evaluates the apply button
 * through a main-looper post, so the view update runs on the main thread.
 */
package cards.baranka.presentation.screens.registration

import android.os.Handler
import android.os.Looper
import java.io.File
import timber.log.Timber

internal class PhotoFileCallback(
    private val screen: RegistrationScreen,
) : (File) -> Unit {
    override fun invoke(file: File) {
        screen.mPhotoFile = file
        Timber.tag(screen.TAG).e("Created file: " + screen.mPhotoFile)
        Handler(Looper.getMainLooper()).post {
            RegistrationScreen.setCreateButtonEnabled(screen.applyButtonStatus, screen.buttonApply)
        }
    }
}
