/*
 * Supplies the registration view model on demand. As a function object, each call asks Koin's
 * compat helper for a RegistrationViewModel held in the owner's view-model store and passes along
 * the optional qualifier and parameters.
 */
package cards.baranka.presentation.screens

import androidx.lifecycle.LifecycleOwner
import cards.baranka.presentation.screens.registration.RegistrationViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.compat.ViewModelCompat.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class RegistrationViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> RegistrationViewModel {
    /**
     * The owner must also be a ViewModelStoreOwner, or the cast throws.
     */
    override fun invoke(): RegistrationViewModel = getViewModel(owner as ViewModelStoreOwner, RegistrationViewModel::class.java, qualifier, parameters)
}
