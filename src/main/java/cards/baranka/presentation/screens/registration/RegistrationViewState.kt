package cards.baranka.presentation.screens.registration

import android.net.Uri

/**
 * The photos chosen on the form, in the order they were chosen.
 */
data class RegistrationViewState(val uris: List<Uri> = emptyList())
