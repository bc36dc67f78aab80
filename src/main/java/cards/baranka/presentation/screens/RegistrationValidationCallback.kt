/*
 * Handles the result of the registration validation request for the contract screen. On success it
 * takes the URIs from the registration view state and has the view model process them with the
 * activity's content resolver. It then sends the fields JSON, the contract id and the awaited
 * results to the agent contract call. On a failure or error at either stage, it re-enables the
 * apply button, shows the message in the validation error text and hides the loading indicator
 * when the host is an AuthorizeActivity. A final success clears the authoregistration flag, marks
 * the agreement applied and emits on the contract result flow.
 */
package cards.baranka.presentation.screens

import android.view.View
import androidx.lifecycle.lifecycleScope
import cards.baranka.data.callbacks.ICallbackAddRequisite
import cards.baranka.data.callbacks.ICallbackValidateRegistration
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.screens.registration.RegistrationViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegistrationValidationCallback(private val screen: ContractScreen, private val fieldsJson: String) :
        ICallbackValidateRegistration {
    override fun Success() {
        screen.scope.launch {
            // The state must be a RegistrationViewState at this point; any other state makes the
            // cast throw inside the launched coroutine.
            val uris = (screen.registrationViewModel.state as RegistrationViewState).uris.toList()
            val compressionDeferreds = screen.registrationViewModel.processActivityResult(
                    uris,
                    screen.fa.contentResolver
            )
            // The returned deferreds are collected into a list on the IO dispatcher; awaitAll
            // below then waits for every result and throws if any one of them fails.
            val deferreds = withContext(Dispatchers.IO) {
                compressionDeferreds.toList()
            }
            TaxiApi.processAgentContract(
                    fieldsJson,
                    screen.contractId,
                    deferreds.awaitAll(),
                    object : ICallbackAddRequisite {
                        override fun success() {
                            UserInfo.fromAuthoregistration = false
                            UserInfo.agreementApplied = true
                            // Emitting suspends, so it runs in a new coroutine on the screen's
                            // lifecycle scope.
                            screen.lifecycleScope.launch {
                                ContractResult.flow.emit(Unit)
                            }
                        }

                        override fun fail(error: String) {
                            screen.buttonApply.isEnabled = true
                            screen.textErrorValidation.visibility = View.VISIBLE
                            screen.textErrorValidation.text = error
                            (screen.fa as? AuthorizeActivity)?.hideLoading()
                        }

                        override fun error(throwable: Throwable) {
                            screen.buttonApply.isEnabled = true
                            screen.textErrorValidation.visibility = View.VISIBLE
                            screen.textErrorValidation.text = throwable.localizedMessage
                            (screen.fa as? AuthorizeActivity)?.hideLoading()
                        }
                    }
            )
        }
    }

    override fun fail(error: String) {
        screen.buttonApply.isEnabled = true
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = error
        (screen.fa as? AuthorizeActivity)?.hideLoading()
    }

    override fun error(throwable: Throwable) {
        screen.buttonApply.isEnabled = true
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = throwable.localizedMessage
        (screen.fa as? AuthorizeActivity)?.hideLoading()
    }
}
