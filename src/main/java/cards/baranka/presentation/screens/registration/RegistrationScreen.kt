/*
 * Builds a driver registration form from fields the server describes and carries the driver
 * through to submission. onViewCreated binds the views and requests the fields. Every
 * getRegistrationFields response goes through fieldsCallback into buildForm, which rebuilds the
 * rows and keeps values already typed, matched by field id. createFieldsJson turns the current
 * rows into the id/value array sent for validation, field updates and the final request. With
 * automatic registration the steps run in turn: the code screen, confirmCode, the PIN screen,
 * savePin, then processRegistration; animations and delayed focus are posted on the main-thread
 * handler.
 */
package cards.baranka.presentation.screens.registration

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import cards.baranka.JumpApplication
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackOtpVerification
import cards.baranka.data.callbacks.ICallbackRegistrationFields
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.screens.Field
import cards.baranka.presentation.screens.RegistrationSuccessScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AnimUtil
import java.io.File
import java.util.GregorianCalendar
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Value of autoReg in the registration response that means the driver was not registered
 * automatically.
 */
private const val DISABLED_VALUE = "0"

private const val CITY_MOBIL_ID = "14"

/**
 * Arguments key: newInstance stores the phone under it, and onViewCreated reads it with "" as the
 * default.
 */
private const val PHONE_KEY = "PHONE"
/**
 * Request code checked in onActivityResult so that only results of the photo picker are handled.
 */
private const val REQUEST_PHOTO = 301
/**
 * Exact PIN length savePin accepts; shorter or longer input is rejected.
 */
private const val PIN_LENGTH = 4
/**
 * How long the resend-code button stays disabled after each send.
 */
private const val RESEND_DELAY_MS = 60_000L

/**
 * The registration form of the park in UserInfo.customerId, built from getRegistrationFields;
 * with automatic registration the phone is confirmed by a code and a PIN is made first.
 */
class RegistrationScreen : Screen() {
    val TAG = "RegistrationScreen"
    /**
     * requireContext throws when the fragment is not attached, so this is only valid between
     * attach and detach.
     */
    val activityContext: Context get() = requireContext()
    /**
     * Bound to the main looper, so everything posted here runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    lateinit var buttonApply: Button
    lateinit var textPhone: EditText
    lateinit var textErrorValidation: TextView
    var tableLayout: TableLayout? = null
    var inputCodeScreen: View? = null
    var inputCodeHint: TextView? = null
    private lateinit var editCode: EditText
    private lateinit var buttonResendCode: Button
    private lateinit var pinScreen: View
    private lateinit var editPin: EditText
    private lateinit var loading: View
    private var photoButton: Button? = null

    var registrationFields: List<ApiResponseGetRegistrationFields.Field> = emptyList()
    /**
     * Text and date rows keyed by field id; cleared and refilled on every buildForm.
     */
    val fieldsMap = LinkedHashMap<String, Field>()
    val selectionFieldsMap = LinkedHashMap<String, SelectHolder>()
    val checkBoxFieldsMap = LinkedHashMap<String, CheckBoxHolder>()
    val selectValuesMap = HashMap<String, String>()
    val checkBoxValuesMap = HashMap<String, Boolean>()
    var isCheckTaxiCheckbox = false
    var driverAutoRegistration = false
    var mPhotoFile: File? = null
    private var photoRequired = false

    val registrationViewModel: RegistrationViewModel by lazy(RegistrationViewModelProvider(this))

    /**
     * Shared with ShowInputCodeRunnable, which fades the code screen in by copying each animated
     * value into its alpha.
     */
    val inputCodeScreenAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        inputCodeScreen?.alpha = it.animatedValue as Float
    }

    /**
     * The phone and every required field are filled, the photo included.
     */
    val applyButtonStatus: Boolean
        get() = textPhone.text.isNotEmpty() &&
            fieldsMap.values.all { !it.isRequired || it.isFilled } &&
            checkBoxFieldsMap.values.all { !it.isRequired || it.checkBox.isChecked } &&
            (!photoRequired || mPhotoFile != null)

    /**
     * Attached to the phone field and to every text row, so each edit re-evaluates whether the
     * apply button is enabled.
     */
    private val applyWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }
    }

    /**
     * Handles both the first field request and the ones from submitChanges.
     */
    private val fieldsCallback = object : ICallbackRegistrationFields {
        override fun Success(fields: List<ApiResponseGetRegistrationFields.Field>, autoRegistration: Boolean) {
            // Set before buildForm runs, so the new form and later steps see the current
            // auto-registration flag.
            driverAutoRegistration = autoRegistration
            buildForm(fields)
            hideLoading()
        }

        override fun fail(error: String?) {
            // On failure the existing form is left as it was and only the error text is shown.
            hideLoading()
            showValidationError(error)
        }

        override fun error(throwable: Throwable) {
            hideLoading()
            showValidationError(throwable.localizedMessage)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_registration, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textPhone = view.findViewById(R.id.textPhone)
        tableLayout = view.findViewById(R.id.tableLayout)
        textErrorValidation = view.findViewById(R.id.textErrorValidation)
        buttonApply = view.findViewById(R.id.buttonApply)
        inputCodeScreen = view.findViewById(R.id.inputCodeScreen)
        inputCodeHint = view.findViewById(R.id.inputCodeHint)
        editCode = view.findViewById(R.id.editRegistrationCode)
        buttonResendCode = view.findViewById(R.id.buttonResendRegistrationCode)
        pinScreen = view.findViewById(R.id.pinScreen)
        editPin = view.findViewById(R.id.editPin)
        loading = view.findViewById(R.id.registrationLoading)

        // The argument holds the phone without a plus sign, so one is added for display.
        textPhone.setText("+" + requireArguments().getString(PHONE_KEY, ""))
        textPhone.addTextChangedListener(applyWatcher)
        buttonApply.setOnClickListener { applyRegistration() }
        editCode.setOnEditorActionListener(TextCodeActionListener)
        editPin.setOnEditorActionListener(TextCodeActionListener)
        view.findViewById<Button>(R.id.buttonConfirmRegistrationCode).setOnClickListener { confirmCode() }
        buttonResendCode.setOnClickListener {
            TaxiApi.userRegister(textPhone.text.toString(), TaxiApi.API_VERSION, EmptyRegistrationCallback(), 0)
            refreshResendCodeButton()
        }
        view.findViewById<Button>(R.id.buttonSavePin).setOnClickListener { savePin() }

        // Collection is tied to the view lifecycle and stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { collectDatePickerResults() }

        // Stays disabled until the fields arrive; hideLoading then re-evaluates it.
        setCreateButtonEnabled(false, buttonApply)
        showLoading()
        TaxiApi.getRegistrationFields(fieldsCallback)
    }

    override fun show() {
        view?.visibility = View.VISIBLE
    }

    override fun hide() {
        view?.visibility = View.GONE
    }

    override fun isCurrentScreenVisible(): Boolean = view?.visibility == View.VISIBLE

    /**
     * Builds one row per visible field; values already entered stay when the form is rebuilt.
     */
    private fun buildForm(fields: List<ApiResponseGetRegistrationFields.Field>) {
        // Snapshots the current values before the maps are cleared. For example, if row "a" holds
        // "Ivan", entered becomes {"a": "Ivan"} and the rebuilt row "a" starts with "Ivan" rather
        // than the server's value.
        val json = createFieldsJson(fieldsMap.values, selectionFieldsMap.values, checkBoxFieldsMap.values, registrationFields)
        val entered = (0 until json.length()).associate { json.getJSONObject(it).getString("id") to json.getJSONObject(it).getString("value") }
        registrationFields = fields
        fieldsMap.clear()
        selectionFieldsMap.clear()
        checkBoxFieldsMap.clear()
        photoRequired = false
        // Without the table the maps stay empty and the form is not rebuilt.
        val table = tableLayout ?: return
        table.removeAllViews()
        fields.forEachIndexed { index, field ->
            if (!field.visible) return@forEachIndexed
            // Precedence: the value typed earlier, then the server's value, then empty.
            val value = entered[field.id] ?: field.value ?: ""
            val row = LinearLayout(activityContext)
            row.orientation = LinearLayout.VERTICAL
            if (field.type != "checkbox") {
                val label = TextView(activityContext)
                label.text = if (field.required) "${field.name} *" else field.name
                row.addView(label)
            }
            when (field.type) {
                "select" -> {
                    val spinner = Spinner(activityContext)
                    val values = field.values?.toList() ?: emptyList()
                    spinner.adapter = ArrayAdapter(activityContext, android.R.layout.simple_spinner_dropdown_item, values)
                    // Selects the value only if it is one of the options; otherwise the spinner
                    // keeps its default item.
                    if (values.indexOf(value) >= 0) spinner.setSelection(values.indexOf(value))
                    row.addView(spinner)
                    // lastValue starts as the item actually shown, or "" when there are no
                    // options.
                    selectionFieldsMap[field.id] = SelectHolder(field.id, spinner, spinner.selectedItem?.toString() ?: "")
                    // Attached after the initial selection and the holder exist.
                    spinner.onItemSelectedListener = ItemSelectedListener(this)
                }
                "checkbox" -> {
                    val checkBox = CheckBox(activityContext)
                    checkBox.text = field.name
                    // "1" means checked, the same encoding createFieldsJson sends.
                    checkBox.isChecked = value == "1"
                    row.addView(checkBox)
                    checkBoxFieldsMap[field.id] = CheckBoxHolder(field.id, checkBox, checkBox.isChecked, field.required)
                    checkBox.setOnCheckedChangeListener(CheckedChangeListener(this))
                }
                "photo" -> {
                    val button = Button(activityContext)
                    // The label reflects whether a photo was already chosen, so a rebuilt form
                    // still shows it as added.
                    button.setText(if (mPhotoFile == null) R.string.registration_photo else R.string.registration_photo_added)
                    button.setOnClickListener {
                        // Remembers which button started the picker so that onActivityResult can
                        // relabel it.
                        photoButton = button
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
                    }
                    row.addView(button)
                    // A photo is required if any visible photo field is required.
                    photoRequired = photoRequired || field.required
                }
                else -> {
                    val editText = EditText(activityContext)
                    editText.setText(value)
                    // Date fields are not focusable, so a tap opens a date picker for that field
                    // id instead of the keyboard.
                    if (field.type == "date") {
                        editText.tag = "regsitration${field.id}"
                        editText.isFocusable = false
                        editText.setOnClickListener {
                            DatePickerFragment.newInstance(GregorianCalendar(), field.id).show(childFragmentManager, "date")
                        }
                    }
                    editText.addTextChangedListener(applyWatcher)
                    row.addView(editText)
                    // index is the position in the full field list, hidden fields included.
                    fieldsMap[field.id] = Field(field.id, row, editText, index, field.required)
                }
            }
            table.addView(row)
        }
        // The rebuilt rows may change which required fields are filled.
        setCreateButtonEnabled(applyButtonStatus, buttonApply)
    }

    /**
     * Posts the form back so that the fields that depend on the changed one are rebuilt.
     */
    fun submitChanges() {
        // The reply goes through fieldsCallback, so buildForm rebuilds the form and keeps values
        // by id.
        TaxiApi.getRegistrationFields(
            createFieldsJson(fieldsMap.values, selectionFieldsMap.values, checkBoxFieldsMap.values, registrationFields),
            fieldsCallback
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other request codes, cancelled picks and results without a uri.
        if (requestCode != REQUEST_PHOTO || resultCode != Activity.RESULT_OK || uri == null) return
        // The uri is kept in the view model; processRegistrationBlock later processes every stored
        // uri for the final request.
        registrationViewModel.addUri(uri)
        photoButton?.setText(R.string.registration_photo_added)
        // Processes only the new uri; the one-element list gives exactly one task.
        val file = registrationViewModel.processActivityResult(listOf(uri), requireActivity().contentResolver).first()
        scope.launch { PhotoFileCallback(this@RegistrationScreen).invoke(file.await()) }
    }

    private fun applyRegistration() {
        hideKeyboard()
        textErrorValidation.visibility = View.GONE
        // Disabled while validation runs; hideLoading re-enables it according to
        // applyButtonStatus.
        buttonApply.isEnabled = false
        TaxiApi.validateRegistration(
            createFieldsJson(fieldsMap.values, selectionFieldsMap.values, checkBoxFieldsMap.values, registrationFields),
            RegistrationValidationCallback(this)
        )
    }

    private fun showValidationError(error: String?) {
        textErrorValidation.text = if (error.isNullOrEmpty()) getString(R.string.auth_error_unknown) else error
        textErrorValidation.visibility = View.VISIBLE
    }

    fun showInputCodeScreen() {
        // Clears any earlier code before the screen is shown again.
        editCode.setText("")
        handler.post(ShowInputCodeRunnable(this))
    }

    fun focusLastCodeSlot() {
        editCode.requestFocus()
        editCode.setSelection(editCode.text.length)
    }

    fun refreshResendCodeButton() {
        buttonResendCode.isEnabled = false
        // Re-enabled after 60 s on the main thread.
        handler.postDelayed({ buttonResendCode.isEnabled = true }, RESEND_DELAY_MS)
    }

    internal fun showSoftKeyboard() {
        showKeyboardCommon()
    }

    private fun showCodeHint(text: String?) {
        // Empty or null messages fall back to the generic error text, shown in the error color.
        inputCodeHint?.text = if (text.isNullOrEmpty()) getString(R.string.auth_error_unknown) else text
        inputCodeHint?.setTextColor(ContextCompat.getColor(activityContext, R.color.auth_error))
    }

    private fun confirmCode() {
        // Confirms against UserInfo.phone, not the text in textPhone.
        TaxiApi.userConfirm(UserInfo.phone, editCode.text.toString(), object : ICallbackOtpVerification {
            override fun success() {
                showPinScreen()
            }

            override fun fail(error: String?) {
                showCodeHint(error)
            }

            override fun timeoutError(seconds: Int) {
                showCodeHint(getString(R.string.auth_retry_after, seconds))
            }

            override fun error(throwable: Throwable) {
                showCodeHint(throwable.localizedMessage)
            }
        })
    }

    /**
     * The PIN step, once the phone is confirmed.
     */
    private fun showPinScreen() {
        hideKeyboard()
        inputCodeScreen?.visibility = View.GONE
        // Alpha is set to 0 before the view becomes visible, so the fade starts from transparent.
        pinScreen.alpha = 0f
        pinScreen.visibility = View.VISIBLE
        val show = ValueAnimator.ofFloat(0f, 1f)
        show.addListener(CreatePinCodeAnimatorListener(this))
        AnimUtil.animate(show, 250, ValueAnimator.AnimatorUpdateListener { pinScreen.alpha = it.animatedValue as Float })
    }

    fun createPinfocusLastCodeSlot() {
        editPin.requestFocus()
        editPin.setSelection(editPin.text.length)
    }

    private fun savePin() {
        val pin = editPin.text.toString()
        // For example "123" or "12345" sets an error on the field and stops; "1234" continues.
        if (pin.length != PIN_LENGTH) {
            editPin.error = getString(R.string.registration_pin_title)
            return
        }
        (requireActivity().application as JumpApplication).pinkMan.createPin(pin)
        hideKeyboard()
        pinScreen.visibility = View.GONE
        processRegistration()
    }

    fun processRegistration() {
        // The loading view stays up until processRegistrationBlock reports success or failure.
        showLoading()
        processRegistrationBlock()
    }

    private fun showLoading() {
        loading.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading.visibility = View.GONE
        // Each path that hides loading also re-evaluates the apply button.
        setCreateButtonEnabled(applyButtonStatus, buttonApply)
    }

    /**
     * With "0" in autoReg the park registers the driver itself later; either way closing the
     * result logs out.
     */
    fun onRegistrationSuccessNew(response: ApiResponseRegistrationGetAutoReg.Response?) {
        hideLoading()
        // registered is true only for a non-null response whose autoReg is not "0"; a null
        // response shows the plain success title with an empty comment.
        val registered = response != null && response.autoReg != DISABLED_VALUE
        RegistrationSuccessScreen(requireActivity()).show(
            getString(if (registered) R.string.registration_auto_title else R.string.registration_success_title),
            response?.comment ?: "",
            "",
            "",
            RegistrationSuccessScreen.ICallback { handler.post(LogoutRunnable(this)) }
        )
    }

    /**
     * Back to the phone entry with no back stack.
     */
    fun logout() {
        TaxiApi.userLogout()
        UserInfo.phone = null
        val intent = Intent(activityContext, AuthorizeActivity::class.java)
        // NEW_TASK with CLEAR_TASK finishes the current task's activities, so back cannot return
        // here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * lastValue starts as the item selected when the row was built.
     */
    data class SelectHolder(val id: String, val spinner: Spinner, var lastValue: String)

    /**
     * lastValue starts as the checked state when the row was built; isRequired feeds
     * applyButtonStatus.
     */
    data class CheckBoxHolder(val id: String, val checkBox: CheckBox, var lastValue: Boolean, val isRequired: Boolean)

    companion object {
        fun newInstance(phone: String): RegistrationScreen {
            val screen = RegistrationScreen()
            screen.arguments = bundleOf(PHONE_KEY to phone)
            return screen
        }

        fun setCreateButtonEnabled(enabled: Boolean, button: Button) {
            button.isEnabled = enabled
        }

        /**
         * [{"id", "value"}] for every field but photos (they go as files): entered values of the
         * rows, the given value of hidden fields; a checkbox is "1" or "0".
         */
        fun createFieldsJson(
            texts: Collection<Field>,
            selects: Collection<SelectHolder>,
            checks: Collection<CheckBoxHolder>,
            fields: List<ApiResponseGetRegistrationFields.Field>,
        ): JSONArray {
            // Values keyed per row: text rows by their Field's name, spinners and checkboxes by
            // id.
            val values = HashMap<String, String>()
            texts.forEach { values[it.name] = it.editText?.text.toString() }
            selects.forEach { values[it.id] = it.spinner.selectedItem?.toString() ?: "" }
            checks.forEach { values[it.id] = if (it.checkBox.isChecked) "1" else "0" }
            val json = JSONArray()
            for (field in fields) {
                // For example, fields [text "a", checkbox "b" checked, photo "c", hidden "d" with
                // value "x"] yield
                // [{"id":"a","value":text},{"id":"b","value":"1"},{"id":"d","value":"x"}].
                if (field.type == "photo") continue
                json.put(JSONObject().put("id", field.id).put("value", values[field.id] ?: field.value ?: ""))
            }
            return json
        }
    }
}
