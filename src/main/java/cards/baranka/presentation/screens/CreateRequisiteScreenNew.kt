/*
 * Builds the form for adding a payment requisite, generating its input rows from the JSON field
 * definitions of the chosen payment type and sending the result to TaxiApi.addRequisite. The list
 * of payment types and the bank dictionary come either from show(paymentTypes, dictionaryItemRes)
 * or, when opened as a separate screen, from loadPaymentTypes and then loadBankItems.
 * selectPaymentType rebuilds the field table and resets the shared state: accountNumber,
 * additionalFields, the selected bank and the phone flag. Every text change, spinner pick and
 * web-view result reruns validateAddButton, which gates the create button until the required input
 * is present.
 */
package cards.baranka.presentation.screens

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackAddRequisite
import cards.baranka.data.callbacks.ICallbackPaymentTypes
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes
import cards.baranka.data.dataModels.DictionaryItemRes
import cards.baranka.data.dataModels.DictionaryItemSelectionOption
import cards.baranka.data.repo.DictionaryRepo
import cards.baranka.data.server.TaxiApi
import cards.baranka.extensions.visible
import cards.baranka.framework.analytics.reportFirebaseEvent
import cards.baranka.framework.analytics.reportYmEvent
import cards.baranka.framework.analytics.sendAmplitudeEvent
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.adapters.BankItemAdapter
import cards.baranka.presentation.adapters.PaymentTypeAdapter
import cards.baranka.presentation.screens.cashbox.CashWebViewScreen
import cards.baranka.presentation.utils.AppState

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class CreateRequisiteScreenNew : Screen() {
    private var buttonBackRequisiteCreate: AppCompatImageButton? = null
    private var buttonRequisiteCreate: Button? = null
    private var requisiteCreateScreen: RelativeLayout? = null
    private var requisiteNameField: EditText? = null
    private var listRequisiteFields: TableLayout? = null
    private var paymentSystemList: ListView? = null
    private var requisiteArrow: ImageView? = null
    private var requisiteCreatePaymentName: TextView? = null
    private var requisiteCreatePaymentLayout: LinearLayout? = null
    private var choosePaymentSystemLayout: RelativeLayout? = null
    private lateinit var errorScreen: MoneyErrorScreen

    private var requisitesScreen: RequisitesScreenNew? = null
    private var paymentTypes: List<ApiResponseGetPaymentTypes.PaymentType>? = null
    private var dictionaryItemRes: DictionaryItemRes? = null
    private var curPaymentTypeId: String? = null

    private var buttonPaymentSystemBack: ImageButton? = null
    private var isDefaultSwitch: SwitchCompat? = null
    private var accountNumber: Field? = null
    private var additionalFields: ArrayList<Field>? = null
    /**
     * Filled from the web-view result when a payment type collects the card there instead of
     * through an account-number field; it is cleared to empty whenever an account-number field is
     * built.
     */
    private var cardNumber: String? = ""
    /**
     * Comes from the same web-view result as cardNumber and is sent in the request body only when
     * non-empty.
     */
    private var firstSecret: String? = ""
    private var selectedBankItem: DictionaryItemSelectionOption? = null
    private var createProgressBar: FrameLayout? = null
    /**
     * Stays -1 until the bank spinner reports a selection; validateAddButton treats position 0 as
     * "no bank chosen", while -1 means there is no spinner or it has not reported yet.
     */
    private var bankSpinnerItemPos = -1

    /**
     * Set only when a field's displayed title matches PHONE_NUMBER_KEY, so that createRequisite
     * strips the mask characters before sending.
     */
    private var isPhoneNumber = false
    /**
     * Read from the arguments set by newInstance; when true, the screen loads its own data and
     * navigates to the start state after a successful create.
     */
    private var isSeparateScreen: Boolean = false

    private val dictionaryRepo = DictionaryRepo()

    fun setRequisiteScreen(r: RequisitesScreenNew?) {
        requisitesScreen = r
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.requisite_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        buttonBackRequisiteCreate = view.findViewById(R.id.button_back_requisite_create)
        buttonRequisiteCreate = view.findViewById(R.id.button_requisite_create)
        requisiteCreateScreen = view.findViewById(R.id.requisite_create_screen)
        paymentSystemList = view.findViewById(R.id.payment_system_list)
        requisiteArrow = view.findViewById(R.id.requisite_arrow)
        requisiteCreatePaymentLayout = view.findViewById(R.id.requisite_create_payment_layout)
        choosePaymentSystemLayout = view.findViewById(R.id.choose_payment_system_layout)
        listRequisiteFields = view.findViewById(R.id.list_requisite_fields)
        requisiteCreatePaymentName = view.findViewById(R.id.requisite_create_payment_name)
        isDefaultSwitch = view.findViewById(R.id.is_default_switch)
        buttonPaymentSystemBack = view.findViewById(R.id.button_payment_system_back)
        createProgressBar = view.findViewById(R.id.createProgressBar)

        buttonBackRequisiteCreate?.setOnClickListener { hide() }
        errorScreen = MoneyErrorScreen()
        errorScreen.hide()

        buttonPaymentSystemBack?.setOnClickListener { hidePaymentSystemScreen() }
        hidePaymentSystemScreen()

        isDefaultSwitch?.isChecked = true

        buttonRequisiteCreate?.text = "Добавить"
        buttonRequisiteCreate?.setOnClickListener { createRequisite() }

        requisiteCreatePaymentLayout?.setOnClickListener { showPaymentSystemScreen() }

        // Covers the case where show(paymentTypes, ...) ran before the view existed, so the first
        // type's fields can only be built now that the views are bound.
        paymentTypes?.let { payments ->
            if (payments.isNotEmpty()) selectPaymentType(payments[0].bPaymentTypeId)
        }

        initWebViewResultListener()

        arguments?.let {
            isSeparateScreen = requireArguments().getBoolean(SEPARATE_SCREEN_KEY)

            if (isSeparateScreen) {
                // Data is only fetched when nothing was supplied beforehand; the screen is made
                // visible only after both requests succeed.
                if (paymentTypes == null && dictionaryItemRes == null) {
                    loadPaymentTypes()
                }
            }
        }
    }

    private fun initWebViewResultListener() {
        // The result arrives under this key from the web-view flow; both values are read as
        // nullable, so a missing key leaves an empty or null value, and the button state is
        // re-checked either way.
        parentFragmentManager.setFragmentResultListener("WEB_VIEW_RESULT_KEY", this) { requestKey, result ->
            cardNumber = result.getString("card")
            firstSecret = result.getString("first_secret")
            validateAddButton()
            // The toast appears only when both the card and the secret came back, so a partial
            // result updates the state without confirming it to the user.
            if (!cardNumber.isNullOrEmpty() && !firstSecret.isNullOrEmpty()) {
                showDataAdded()
            }
        }
    }

    private fun showDataAdded() {
        Toast.makeText(requireContext(), R.string.data_successfully_added, Toast.LENGTH_SHORT).show()
    }

    /**
     * First half of a two-step load: the bank dictionary is requested only after the types arrive,
     * because the bank spinner needs it when the fields are built. Failures are only logged, so
     * the screen stays hidden.
     */
    private fun loadPaymentTypes() {
        TaxiApi.getPaymentTypes(object : ICallbackPaymentTypes {
            override fun Success(types: List<ApiResponseGetPaymentTypes.PaymentType>) {
                paymentTypes = types
                loadBankItems()
            }
            override fun fail(error: String) { Timber.e("Fail: %s", error) }
            override fun error(throwable: Throwable) { Timber.e("Error: %s", throwable.message) }
        })
    }

    private fun loadBankItems() {
        dictionaryRepo.getBankInfo(object : DictionaryRepo.DataCallback<DictionaryItemRes?> {
            // A null result is stored as is; createFieldItem then skips the bank spinner row
            // instead of failing.
            override fun onSuccess(data: DictionaryItemRes?) {
                dictionaryItemRes = data
                // With an empty or missing type list the screen is never shown.
                paymentTypes?.takeIf { it.isNotEmpty() }?.let {
                    show()
                    selectPaymentType(it.first().bPaymentTypeId)
                }
            }
            override fun onFailure(throwable: Throwable) { }
        })
    }

    /**
     * Combines every input rule into one enabled/disabled decision for the create button. For
     * example, with an account field holding "123", no bank spinner (position -1), all required
     * extra fields filled and the name "Card", the button is enabled. Clearing the name disables
     * it.
     */
    private fun validateAddButton() {
        val shouldEnablePayment: Boolean = when {
            // Without an account field, the only account source is the card number from the web
            // view.
            accountNumber == null && cardNumber.isNullOrEmpty() -> false
            // A field that exists but is still empty blocks the button.
            accountNumber?.editText != null && accountNumber?.editText?.text.isNullOrEmpty() -> false
            bankSpinnerItemPos == 0 -> false
            else -> true
        }

        // Relies on selectPaymentType having created additionalFields first. Optional fields never
        // block the button, whether they are filled or not.
        val shouldEnableAlias = shouldEnablePayment && additionalFields!!.all { it.isFilled || !it.isRequired }

        // the requisite name must be filled as well
        val isAliasEnabled = if (shouldEnableAlias) {
            !requisiteNameField?.text?.toString().isNullOrEmpty()
        } else {
            false
        }
        setCreateButtonEnabled(isAliasEnabled)
    }

    private fun createRequisite() {
        // The button is disabled and the spinner shown before any check, so repeated taps cannot
        // send duplicate requests. Every return path below re-enables the button.
        setCreateButtonEnabled(false)
        createProgressBar?.visibility = View.VISIBLE
        Timber.tag(TAG).e("createRequisite ")

        // Mirrors the first rule in validateAddButton, for the case where the button was enabled
        // through some other path.
        if (accountNumber == null && cardNumber!!.isEmpty()) {
            setCreateButtonEnabled(true)
            createProgressBar?.visibility = View.GONE
            Timber.tag(TAG).e("createRequisite accountNumber == null")
            Toast.makeText(context, R.string.no_payment_methods, Toast.LENGTH_SHORT).show()
            return
        }

        val account = if (accountNumber != null) {
            var accountText = accountNumber!!.editText!!.text.toString()

            if(isPhoneNumber)
                // Keeps only digits and '+', so the masked "+7 (912) 345-67-89" is sent as
                // "+79123456789".
                accountText = accountText.replace("[^\\d+]".toRegex(), "")

            accountText
        } else cardNumber

        val typeId = curPaymentTypeId
        val responseData = createRequestBody(additionalFields, firstSecret, selectedBankItem)
        val name = requisiteNameField?.text?.toString() ?: ""
        // The API takes the default flag as 1 or 0, not as a boolean.
        val isDefault = if (isDefaultSwitch?.isChecked == true) 1 else 0

        TaxiApi.addRequisite(typeId, account, responseData, name, isDefault, object : ICallbackAddRequisite {
            override fun success() {
                reportYmEvent("create_requisite")

                val params = mapOf("type" to (curPaymentTypeId ?: ""))
                sendAmplitudeEvent("create_requisite", params)
                curPaymentTypeId?.let {
                    reportFirebaseEvent("create_requisite", mapOf("typeId" to it))
                }

                hideKeyboard()
                // Refreshes the parent requisites list so that the new entry shows up there.
                requisitesScreen?.apply {
                    mPtrFrameLayout.refreshComplete()
                    mPtrFrameLayout.autoRefresh(true)
                }

                if (isSeparateScreen) (activity as? MainActivity)?.setFragment(AppState.Start)

                createProgressBar?.visibility = View.GONE
                activity?.let {
                    Toast.makeText(it, R.string.requisite_successfully_added, Toast.LENGTH_SHORT).show()
                }
                setCreateButtonEnabled(true)
                // hide() also calls refreshRequisites on the parent, so the list is asked to
                // reload a second time here.
                hide()
            }

            override fun fail(message: String) {
                hideKeyboard()
                setCreateButtonEnabled(true)
                createProgressBar?.visibility = View.GONE
                Timber.e("addRequisite Fail: %s", message)
                // The error screen is pushed before show() is called on it. fail passes the server
                // message through, while error uses the overload without a message.
                pushFragment(errorScreen)
                errorScreen.show(message, object : MoneyErrorScreen.ICallback {
                    override fun Callback() { }
                })
            }

            override fun error(throwable: Throwable) {
                hideKeyboard()
                setCreateButtonEnabled(true)
                createProgressBar?.visibility = View.GONE
                Timber.e("addRequisite Error: %s", throwable.message)
                pushFragment(errorScreen)
                errorScreen.show(object : MoneyErrorScreen.ICallback {
                    override fun Callback() { }
                })
            }
        })
    }

    /**
     * Builds the row for the requisite name and makes it the field that validateAddButton checks.
     * selectPaymentType calls this first, so the name row always sits at the top of the table.
     */
    private fun createEditText(layoutInflater: LayoutInflater, title: String) {
        val requisiteItem = layoutInflater.inflate(R.layout.requisite_item_edit, listRequisiteFields, false)
        val editTextTitle = requisiteItem.findViewById<TextView>(R.id.requisite_item_edit_title)
        editTextTitle.text = title

        val editTextValue = requisiteItem.findViewById<EditText>(R.id.requisite_item_edit_value)
        editTextValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                validateAddButton()
            }
            override fun afterTextChanged(p0: Editable?) {}
        })
        editTextValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Setting empty text fires the watcher once, so the button state is re-evaluated as soon
        // as the row exists.
        editTextValue.setText("")
        requisiteNameField = editTextValue
        listRequisiteFields?.addView(requisiteItem)
    }

    /**
     * Public, so code outside this screen can tell whether the payment-system picker overlay is
     * open.
     */
    var isPaymentSystemScreenVisible = false

    fun hidePaymentSystemScreen() {
        choosePaymentSystemLayout?.visibility = View.GONE
        isPaymentSystemScreenVisible = false
    }

    private fun showPaymentSystemScreen() {
        hideKeyboard()
        choosePaymentSystemLayout?.visibility = View.VISIBLE
        isPaymentSystemScreenVisible = true
    }

    /**
     * Resets the default switch and the button label each time the screen opens, but not the field
     * contents; those are rebuilt only by selectPaymentType.
     */
    override fun show() {
        requisiteCreateScreen?.visibility = View.VISIBLE

        isDefaultSwitch?.isChecked = true
        buttonRequisiteCreate?.text = "Добавить"
        buttonRequisiteCreate?.setOnClickListener { createRequisite() }
    }

    /**
     * Stores the data before show() so that selectPaymentType reads the new lists. If the view is
     * not created yet, the bound views are still null and onViewCreated makes the selection later.
     */
    fun show(paymentTypes: List<ApiResponseGetPaymentTypes.PaymentType>?, dictionaryItemRes: DictionaryItemRes?) {
        this.paymentTypes = paymentTypes
        this.dictionaryItemRes = dictionaryItemRes
        show()

        paymentTypes?.let {
            if (!it.isEmpty()) selectPaymentType(it[0].bPaymentTypeId)
        }
    }

    override fun hide() {
        // Besides hiding the form, this asks the parent list to refresh, so closing with the back
        // button also triggers a reload.
        requisiteCreateScreen?.visible(false)
        requisitesScreen?.refreshRequisites()
    }

    /**
     * The alpha change gives disabled feedback alongside isEnabled: full opacity when active, 0.3
     * when not.
     */
    private fun setCreateButtonEnabled(isEnabled: Boolean) {
        buttonRequisiteCreate?.isEnabled = isEnabled
        if (isEnabled) {
            buttonRequisiteCreate?.alpha = 1f
        } else {
            buttonRequisiteCreate?.alpha = 0.3f
        }
    }

    override fun isCurrentScreenVisible(): Boolean {
        return requisiteCreateScreen?.visibility == View.VISIBLE
    }

    /**
     * Turns one field definition into a row and routes it by its name: a web-view button, a bank
     * spinner, or a text field. A text field is stored as the account number or as an additional
     * field.
     */
    private fun createFieldItem(field: JSONObject) {
        val layoutInflater = LayoutInflater.from(context)
        var name = ""
        var nameRu = ""
        var column = ""
        var required = false
        try {
            name = field.getString(NAME_KEY)
            nameRu = field.getString(NAME_RU_KEY)
            column = field.getString(COLUMN_KEY)
            // If a key is missing, the remaining values keep their defaults: empty strings and not
            // required.
            required = field.getBoolean(REQUIRED_KEY)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The suffix marks required fields in the UI, and the phone check further down compares
        // against this suffixed title.
        if (required) nameRu = "$nameRu *"

        when (name) {
            BUTTON_OPEN_WEB_VIEW_KEY -> {
                try {
                    // A web-view field means the account comes from the web-view card number, so
                    // any account field created earlier for this type is dropped.
                    accountNumber = null
                    val url = field.getString(URL_KEY)
                    val requisiteItem = layoutInflater.inflate(R.layout.item_open_web_view_button, listRequisiteFields, false) as Button
                    requisiteItem.text = nameRu
                    requisiteItem.setOnClickListener { pushFragment(CashWebViewScreen.getInstance(url)) }
                    listRequisiteFields?.addView(requisiteItem)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                return
            }

            BANK_ID_KEY -> {
                // Without the dictionary the bank row is left out entirely; selectedBankItem then
                // stays null and no bank id is sent.
                if (dictionaryItemRes == null) return // если не загрузился - выходим
                val requisiteItem = layoutInflater.inflate(R.layout.item_spinner, listRequisiteFields, false)
                val spinner = requisiteItem.findViewById<Spinner>(R.id.spinner)
                val title = requisiteItem.findViewById<TextView>(R.id.tv_title)

                title.text = nameRu
                val data = dictionaryItemRes!!.options
                val adapter = BankItemAdapter(requireContext(), R.layout.item_bank_item, data)
                spinner.adapter = adapter
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, l: Long) {
                        // The spinner usually reports its initial position 0 right after
                        // attaching, which keeps the button disabled until the user picks another
                        // entry.
                        selectedBankItem = adapterView.selectedItem as DictionaryItemSelectionOption
                        bankSpinnerItemPos = pos
                        validateAddButton()
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                }
                listRequisiteFields?.addView(requisiteItem)
                return
            }
        }

        val requisiteItem = layoutInflater.inflate(R.layout.requisite_item_edit, listRequisiteFields, false)
        val editTextTitle = requisiteItem.findViewById<TextView>(R.id.requisite_item_edit_title)
        editTextTitle.text = nameRu

        val editTextValue = requisiteItem.findViewById<EditText>(R.id.requisite_item_edit_value)
        editTextValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                validateAddButton()
            }
            override fun afterTextChanged(p0: Editable?) {}
        })

        // A field counts as the account number by its column, not by its name. Building one clears
        // any earlier web-view values, so the typed account takes over.
        if (ACCOUNT_NUMBER_KEY == column) {
            cardNumber = ""
            firstSecret = ""
            accountNumber = Field(name, requisiteItem, editTextValue, 0, required)
        } else {
            additionalFields!!.add(Field(name, requisiteItem, editTextValue, 0, required))
        }

        when (name) {
            SECOND_NAME_KEY, FIRST_NAME_KEY, LAST_NAME_KEY -> editTextValue.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }

        // PHONE_NUMBER_KEY already ends in " *", so only a required field with that title gets the
        // phone mask, for example "Номер телефона" becomes "Номер телефона *".
        if (nameRu.equals(PHONE_NUMBER_KEY, ignoreCase = true)) {
            isPhoneNumber = true
            // The mask formats digits into the form "+7 (912) 345-67-89". Its placeholder becomes
            // the hint, and createRequisite strips the formatting again.
            val listener = MaskedTextChangedListener.installOn(
                editTextValue, "+7 ([000]) [000]-[00]-[00]", ArrayList<String>(), AffinityCalculationStrategy.PREFIX, null
            )
            editTextValue.inputType = InputType.TYPE_CLASS_PHONE
            editTextValue.hint = listener.placeholder()
        } else {
            // As in createEditText, this fires the watcher once so the button state is recomputed.
            editTextValue.setText("")
        }
        listRequisiteFields?.addView(requisiteItem)
    }

    /**
     * Resets all state tied to the previous type, then rebuilds the picker list and the field
     * table for the matching type. If no type matches, only the resets and the final validation
     * run.
     */
    private fun selectPaymentType(paymentId: String?) {
        if (paymentId == null) {
            Timber.tag(TAG).e("selectPaymentType paymentId == null ")
            return
        }
        // The inflater and the adapters need a context, so a call made while detached is dropped.
        if (context == null) {
            Timber.tag(TAG).e("context is null ")
            return
        }

        selectedBankItem = null
        bankSpinnerItemPos = -1
        isPhoneNumber = false
        accountNumber = null
        Timber.tag(TAG).e("selectPaymentType paymentId %s", paymentId)

        for (pt in paymentTypes!!) {
            if (pt.bPaymentTypeId != paymentId) continue
            curPaymentTypeId = pt.bPaymentTypeId
            requisiteCreatePaymentName?.text = pt.paymentTypeName
            listRequisiteFields?.removeAllViews()
            val editFields = pt.fields

            // The adapter receives the current id, so the picker list is rebuilt with each
            // selection.
            val adapter = PaymentTypeAdapter(paymentTypes, context, paymentId)
            paymentSystemList?.adapter = adapter
            paymentSystemList?.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (parent.isEnabled || paymentTypes == null) {
                        val paymentType = paymentTypes!![position]
                        // Choosing another type re-enters this method, which clears the table and
                        // rebuilds it for that type.
                        selectPaymentType(paymentType.bPaymentTypeId)
                        hidePaymentSystemScreen()
                    }
                }
            }

            // Created before the fields are built, because createFieldItem appends to it and
            // validateAddButton dereferences it.
            additionalFields = ArrayList<Field>()

            val layoutInflater = LayoutInflater.from(context)
            createEditText(layoutInflater, "Название*")

            val fieldCount = editFields.length()
            // A malformed entry is skipped and its exception printed, so the other fields are
            // still built.
            for (i in 0 until fieldCount) {
                try {
                    createFieldItem(editFields.getJSONObject(i))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Only the first type with a matching id is used.
            break
        }

        // Runs once after all rows exist, so the initial button state reflects the empty form.
        validateAddButton()
        hideKeyboard()
    }

    companion object {
        private const val TAG = "CreateRequisiteScreenNe"

        /**
         * The flag is passed through the arguments bundle so that onViewCreated can read it.
         */
        fun newInstance(isSeparateScreen: Boolean): CreateRequisiteScreenNew {
            val screen = CreateRequisiteScreenNew()
            val args = bundleOf(SEPARATE_SCREEN_KEY to isSeparateScreen)
            screen.arguments = args
            return screen
        }

        const val NAME_KEY = "name"
        const val COLUMN_KEY = "column"
        const val REQUIRED_KEY = "required"
        const val NAME_RU_KEY = "nameRu"

        const val FIRST_NAME_KEY = "first_name"
        const val SECOND_NAME_KEY = "second_name"
        const val LAST_NAME_KEY = "last_name"

        /**
         * Compared with the displayed title after the required marker is appended, not with the
         * field's name key.
         */
        const val PHONE_NUMBER_KEY = "Номер телефона *"

        /**
         * Also used as the request key for the chosen bank's value in createRequestBody.
         */
        const val BANK_ID_KEY = "sbp_bank_id"  // на это значение апи возвращает поле, где выбор банка - типо спиннер
        const val URL_KEY = "url" //значение основного запроса - открыть веб вью
        const val BUTTON_OPEN_WEB_VIEW_KEY = "button_open_webview" //ключ для определения кнопки с вебв вью

        const val SEPARATE_SCREEN_KEY = "SEPARATE_SCREEN_KEY"

        const val ACCOUNT_NUMBER_KEY = "accountNumber"
        const val PHONE_MASK = "{+7} ([000]) [000]-[00]-[00]"


        /**
         * Each extra field is sent under its "name" key with the typed text. first_secret is added
         * only when present and non-empty, and sbp_bank_id only when a bank was chosen. A field
         * with an empty name still yields an entry under the empty key.
         */
        @JvmStatic
        fun createRequestBody(
            fields: List<Field>?,
            firstSecret: String?,
            selectedBankItem: DictionaryItemSelectionOption?
        ): JSONObject {
            val resultBody = JSONObject()

            try {
                // JSONObject.put replaces existing keys, so when two fields share a name, the
                // later one wins. A text field named sbp_bank_id would also be overwritten by the
                // bank choice below.
                for (f in fields!!) {
                    resultBody.put(f.name, f.editText!!.text.toString())
                }

                if (!firstSecret.isNullOrEmpty()) resultBody.put("first_secret", firstSecret)
                if (selectedBankItem != null) resultBody.put(BANK_ID_KEY, selectedBankItem.value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // only the keys are logged, the values may hold the secret
            Timber.tag(TAG).e("getJson %s", resultBody.names())
            // If a JSONException occurs, the body keeps whatever was added before the exception.
            return resultBody
        }
    }
}
