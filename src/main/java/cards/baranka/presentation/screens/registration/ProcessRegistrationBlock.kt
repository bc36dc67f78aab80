package cards.baranka.presentation.screens.registration

import android.view.View

import cards.baranka.data.callbacks.ICallbackRegistrationGetAutoReg
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.server.TaxiApi

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

internal fun RegistrationScreen.processRegistrationBlock() {
    val processorTasks = registrationViewModel.processActivityResult(
        registrationViewModel.state.uris.toList(),
        requireActivity().contentResolver
    )
    val imageFiles = ArrayList<File>()
    scope.launch {
        // Awaits each task in list order on IO, so imageFiles holds results in the same order
        // as the uris and fills completely before the request is sent.
        withContext(Dispatchers.IO) { processorTasks.forEach { imageFiles.add(it.await()) } }
        val fieldsJson = RegistrationScreen.createFieldsJson(
            fieldsMap.values,
            selectionFieldsMap.values,
            checkBoxFieldsMap.values,
            registrationFields
        )
        Timber.tag(TAG).e("processRegistration $fieldsJson")
        Timber.tag(TAG).e("processRegistration $imageFiles")
        // The phone is sent without the plus sign, as userRegister stored it, together with the
        // fields JSON and the image results.
        TaxiApi.processBRegistration(
            textPhone.text.toString().replace("+", ""),
            fieldsJson,
            imageFiles,
            object : ICallbackRegistrationGetAutoReg {
                override fun Success(response: ApiResponseRegistrationGetAutoReg.Response?) {
                    onRegistrationSuccessNew(response)
                }

                override fun fail(error: String) {
                    // Shows the server's error message, then ends the loading state.
                    textErrorValidation.visibility = View.VISIBLE
                    textErrorValidation.text = error
                    hideLoading()
                }

                override fun error(throwable: Throwable) {
                    // Shows the throwable's localized message, then ends the loading state.
                    textErrorValidation.visibility = View.VISIBLE
                    textErrorValidation.text = throwable.localizedMessage
                    hideLoading()
                }
            }
        )
    }
}
