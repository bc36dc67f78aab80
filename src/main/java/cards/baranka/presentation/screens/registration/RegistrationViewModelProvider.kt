/*
 * Supplies RegistrationViewModel as a function object: each invoke asks Koin for the view model
 * tied to the owner, passing the optional qualifier and parameters.
 */
package cards.baranka.presentation.screens.registration

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.compat.ViewModelCompat.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RegistrationViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier? = null,
    private val parameters: ParametersDefinition? = null,
) : () -> RegistrationViewModel {
    override fun invoke(): RegistrationViewModel =
        getViewModel(
            owner as ViewModelStoreOwner,
            RegistrationViewModel::class.java,
            qualifier,
            parameters,
        )
}
