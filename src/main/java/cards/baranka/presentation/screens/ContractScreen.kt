/*
 * Builds the agent contract form from the server's field list and sends the filled values for
 * validation. buildForm creates one widget per visible field and records it in a map by field id,
 * and isFilled and fieldsJson read the values back through those maps, so all three walk the same
 * fields list. Every widget change calls refreshApplyButton, which enables apply only while each
 * required field is filled. Photos take a separate path: onActivityResult keeps the picked uri and
 * emits on ContractCamera.flow, and cameraProcess moves the kept uri into the registration view
 * model, which isFilled checks.
 */
package cards.baranka.presentation.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackContractData
import cards.baranka.data.dataModels.ApiResponseContractData
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.screens.registration.DatePickerFragment
import cards.baranka.presentation.screens.registration.RegistrationViewModel
import cards.baranka.presentation.screens.registration.RegistrationViewModelProvider
import java.util.GregorianCalendar
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val CONTRACT_ID_KEY = "CONTRACT_ID"
/**
 * Request code that ties the image pick started by a photo button to onActivityResult.
 */
private const val REQUEST_CONTRACT_PHOTO = 302

/**
 * The agent contract: its text and form from getAgentContractData; validateContract, then
 * processAgentContract through RegistrationValidationCallback, which emits ContractResult.
 */
class ContractScreen : Screen() {
    lateinit var fa: FragmentActivity
    /**
     * Read from the arguments newInstance sets. A missing key gives an empty id, and
     * requireArguments throws if no arguments were set at all.
     */
    val contractId: String get() = requireArguments().getString(CONTRACT_ID_KEY, "")
    lateinit var buttonApply: Button
    lateinit var textErrorValidation: TextView
    val activityContext: Context get() = requireContext()
    lateinit var screen: View
    val registrationViewModel: RegistrationViewModel by lazy(RegistrationViewModelProvider(this))

    private var fields: List<ApiResponseGetRegistrationFields.Field> = emptyList()
    /**
     * The three maps hold each field's widget by id, one map per widget kind; isFilled and
     * fieldsJson look the widgets up here.
     */
    private val inputs = LinkedHashMap<String, EditText>()
    private val checks = LinkedHashMap<String, CheckBox>()
    private val selects = LinkedHashMap<String, Spinner>()
    /**
     * The picked image waits here for cameraProcess. photoButton is the photo button tapped last,
     * and its label changes once the photo is added.
     */
    private var photoUri: Uri? = null
    private var photoButton: Button? = null

    /**
     * Every text input shares this watcher, so typing in any of them re-evaluates the apply
     * button.
     */
    private val applyWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            refreshApplyButton()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_contract, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fa = requireActivity()
        screen = view
        buttonApply = view.findViewById(R.id.buttonApply)
        textErrorValidation = view.findViewById(R.id.textErrorValidation)
        // Stays off until the final refreshApplyButton in buildForm, so nothing can be sent before
        // the form exists.
        buttonApply.isEnabled = false
        buttonApply.setOnClickListener { apply() }
        // Runs on the view's lifecycle scope, so collection stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { ContractFlowsCollector(this@ContractScreen).collect() }

        (fa as? AuthorizeActivity)?.showLoading()
        TaxiApi.getAgentContractData(contractId, object : ICallbackContractData {
            override fun success(contractData: ApiResponseContractData.ContractData?) {
                (fa as? AuthorizeActivity)?.hideLoading()
                // Null text shows as empty, and the contract's HTML is rendered in compact mode.
                view.findViewById<TextView>(R.id.textContract).text =
                    HtmlCompat.fromHtml(contractData?.text ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
                // A null field list builds an empty form. With no fields, all() is true for the
                // empty list, so apply becomes enabled.
                buildForm(view.findViewById(R.id.contractFields), contractData?.fields ?: emptyList())
            }

            override fun fail(error: String?) {
                showError(error)
            }

            override fun error(throwable: Throwable) {
                showError(throwable.localizedMessage)
            }
        })
    }

    override fun show() {
        view?.visibility = View.VISIBLE
    }

    override fun hide() {
        view?.visibility = View.GONE
    }

    override fun isCurrentScreenVisible(): Boolean = view?.visibility == View.VISIBLE

    private fun showError(error: String?) {
        (fa as? AuthorizeActivity)?.hideLoading()
        // A null or empty message falls back to the generic auth error text.
        textErrorValidation.text = if (error.isNullOrEmpty()) getString(R.string.auth_error_unknown) else error
        textErrorValidation.visibility = View.VISIBLE
    }

    private fun buildForm(layout: LinearLayout, contractFields: List<ApiResponseGetRegistrationFields.Field>) {
        // Hidden fields are dropped here, so they get no widget, are never checked as required and
        // are not sent.
        fields = contractFields.filter { it.visible }
        for (field in fields) {
            // Checkboxes carry their own caption, so only the other types get a separate label
            // above them.
            if (field.type != "checkbox") {
                val label = TextView(activityContext)
                // For example, a required field named Passport gets the label "Passport *".
                label.text = if (field.required) "${field.name} *" else field.name
                layout.addView(label)
            }
            when (field.type) {
                "checkbox" -> {
                    val checkBox = CheckBox(activityContext)
                    checkBox.text = field.name
                    // Only the value "1" starts checked; null or any other value starts unchecked.
                    // This matches the "1" or "0" that fieldsJson sends.
                    checkBox.isChecked = field.value == "1"
                    checkBox.setOnCheckedChangeListener { _, _ -> refreshApplyButton() }
                    checks[field.id] = checkBox
                    layout.addView(checkBox)
                }
                "select" -> {
                    val spinner = Spinner(activityContext)
                    // A null values array gives an empty spinner whose selectedItem is null, so a
                    // required select then counts as unfilled.
                    spinner.adapter = ArrayAdapter(
                        activityContext,
                        android.R.layout.simple_spinner_dropdown_item,
                        field.values?.toList() ?: emptyList()
                    )
                    selects[field.id] = spinner
                    layout.addView(spinner)
                }
                "photo" -> {
                    val button = Button(activityContext)
                    button.setText(R.string.registration_photo)
                    button.setOnClickListener {
                        // Remembers which photo button started the pick, so cameraProcess relabels
                        // that one.
                        photoButton = button
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CONTRACT_PHOTO)
                    }
                    layout.addView(button)
                }
                else -> {
                    val editText = EditText(activityContext)
                    editText.setText(field.value ?: "")
                    if (field.type == "date") {
                        // The tag is built from the same field id that is given to
                        // DatePickerFragment; for example, id 5 gives "contract5".
                        editText.tag = "contract${field.id}"
                        // The field is not focusable, so tapping it opens the date picker at the
                        // current date instead of the keyboard.
                        editText.isFocusable = false
                        editText.setOnClickListener {
                            DatePickerFragment.newInstance(GregorianCalendar(), field.id).show(childFragmentManager, "date")
                        }
                    }
                    editText.addTextChangedListener(applyWatcher)
                    inputs[field.id] = editText
                    layout.addView(editText)
                }
            }
        }
        refreshApplyButton()
    }

    /**
     * A photo field counts as filled once the view model holds any uri, so one added photo fills
     * every photo field. Other types look up their widget by id.
     */
    private fun isFilled(field: ApiResponseGetRegistrationFields.Field): Boolean = when (field.type) {
        "checkbox" -> checks[field.id]?.isChecked == true
        "select" -> selects[field.id]?.selectedItem != null
        "photo" -> registrationViewModel.state.uris.isNotEmpty()
        else -> inputs[field.id]?.text?.isNotEmpty() == true
    }

    private fun refreshApplyButton() {
        // For example, take fields A (required, empty text) and B (optional). A fails, so apply is
        // disabled; typing in A enables it.
        applyButtonEnable(this).get().isEnabled = fields.all { !it.required || isFilled(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results of other requests, cancelled picks and results without a uri are ignored.
        if (requestCode != REQUEST_CONTRACT_PHOTO || resultCode != Activity.RESULT_OK || uri == null) return
        photoUri = uri
        // With no collector subscribed, a MutableSharedFlow without replay drops this emission.
        scope.launch { ContractCamera.flow.emit(Unit) }
    }

    /**
     * The chosen photo joins the files of the contract.
     */
    fun cameraProcess() {
        // Clearing photoUri afterwards keeps one pick from being added twice.
        photoUri?.let { registrationViewModel.addUri(it) }
        photoUri = null
        photoButton?.setText(R.string.registration_photo_added)
        refreshApplyButton()
    }

    /**
     * [{"id", "value"}] of every field but photos; a checkbox is "1" or "0".
     */
    private fun fieldsJson(): JSONArray {
        // For example, a checked checkbox with id 7 and a text field with id 8 holding abc give
        // [{"id":"7","value":"1"},{"id":"8","value":"abc"}].
        val json = JSONArray()
        for (field in fields) {
            // A photo field adds no entry, and a select with nothing selected sends an empty
            // string.
            val value = when (field.type) {
                "photo" -> continue
                "checkbox" -> if (checks[field.id]?.isChecked == true) "1" else "0"
                "select" -> selects[field.id]?.selectedItem?.toString() ?: ""
                else -> inputs[field.id]?.text.toString()
            }
            json.put(JSONObject().put("id", field.id).put("value", value))
        }
        return json
    }

    private fun apply() {
        hideKeyboard()
        // Disabling the button before the request stops a second tap from sending the form again
        // while the request runs.
        buttonApply.isEnabled = false
        textErrorValidation.visibility = View.GONE
        (fa as? AuthorizeActivity)?.showLoading()
        val json = fieldsJson()
        // The callback receives the same values serialised to a string.
        TaxiApi.validateContract(json, RegistrationValidationCallback(this, json.toString()))
    }

    companion object {
        fun newInstance(contractId: String): ContractScreen {
            val screen = ContractScreen()
            screen.arguments = bundleOf(CONTRACT_ID_KEY to contractId)
            return screen
        }
    }
}
