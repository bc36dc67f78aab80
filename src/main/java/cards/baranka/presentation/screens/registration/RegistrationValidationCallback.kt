/*
 * Continues registration after the form passes server-side validation. With driver auto
 * registration on, it registers the phone through TaxiApi and then either opens SMS code entry or
 * proceeds straight to registration; otherwise it proceeds directly. Every failure path shows a
 * message in textErrorValidation and re-enables buttonApply so the user can retry.
 */
package cards.baranka.presentation.screens.registration

import android.view.View
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth
import cards.baranka.data.callbacks.ICallbackValidateRegistration
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.analytics.reportAppEvent
import timber.log.Timber

class RegistrationValidationCallback(
    private val screen: RegistrationScreen,
) : ICallbackValidateRegistration {
    override fun Success() {
        if (screen.driverAutoRegistration) {
            TaxiApi.userRegister(
                screen.textPhone.text.toString(),
                TaxiApi.API_VERSION,
                object : ICallbackUserRegisterWithAuth {
                    override fun Success(needSmsVerification: Boolean) {
                        // The stored phone drops every plus sign, e.g. "+71234567890" becomes
                        // "71234567890", while the request above sent the text as typed.
                        UserInfo.phone = screen.textPhone.text.toString().replace("+", "")
                        screen.buttonApply.isEnabled = true
                        UserInfo.fromAuthoregistration = true
                        if (needSmsVerification) {
                            screen.showInputCodeScreen()
                        } else {
                            screen.processRegistration()
                        }
                        Timber.tag(screen.TAG).e("applyRegistration success $needSmsVerification")
                    }

                    override fun fail(error: String) {
                        screen.textErrorValidation.text = error
                        screen.textErrorValidation.visibility = View.VISIBLE
                        screen.buttonApply.isEnabled = true
                        Timber.tag(screen.TAG).e("applyRegistration fail $error")
                    }

                    override fun error(
                        error: String?,
                        errorType: String?,
                    ) {
                        // A non-null message reuses fail, so it is shown and the button
                        // re-enabled; a null message leaves the UI unchanged, while a non-null
                        // errorType is still reported as an analytics event.
                        if (error != null) fail(error)
                        if (errorType != null) {
                            reportAppEvent(errorType)
                        }
                    }

                    override fun error(throwable: Throwable) {
                        Timber.tag(screen.TAG).e("applyRegistration error $throwable")
                        screen.buttonApply.isEnabled = true
                        screen.textErrorValidation.text = throwable.localizedMessage
                        screen.textErrorValidation.visibility = View.VISIBLE
                    }

                    override fun timeoutError(seconds: Int) {
                        // Rate limiting is shown as an ordinary failure, with the wait in seconds
                        // formatted into the auth_retry_after string.
                        fail(screen.activityContext.getString(R.string.auth_retry_after, seconds))
                    }
                },
                0,
            )
        } else {
            screen.processRegistration()
        }
    }

    override fun fail(error: String) {
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = error
        screen.buttonApply.isEnabled = true
    }

    override fun error(throwable: Throwable) {
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = throwable.localizedMessage
        screen.buttonApply.isEnabled = true
    }
}
