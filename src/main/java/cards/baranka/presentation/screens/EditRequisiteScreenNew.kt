/*
 * Lets the user edit an existing payment requisite: it shows the stored values in read-only fields
 * built from the payment type's JSON field list, and it sends the update to the server. The caller
 * passes the payment types, the requisite and the bank dictionary through show(). show() calls
 * selectPaymentType(), which rebuilds the field views and fills accountNumber, additionalFields,
 * requisiteNameField and bankItemsSpinner. show() then copies the requisite's values into those
 * views. The save button calls updateRequisite(), which reads the same shared state, sends it
 * through TaxiApi and, on success, refreshes whichever list screen was registered.
 */
package cards.baranka.presentation.screens

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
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

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackAddRequisite
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes
import cards.baranka.data.dataModels.ApiResponseGetRequisites
import cards.baranka.data.dataModels.DictionaryItemRes
import cards.baranka.data.dataModels.DictionaryItemSelectionOption
import cards.baranka.data.server.TaxiApi
import cards.baranka.extensions.visible
import cards.baranka.presentation.adapters.BankItemAdapter
import cards.baranka.presentation.adapters.PaymentTypeAdapter
import cards.baranka.presentation.screens.cashbox.CashWebViewScreen

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * The screen's visibility is the visibility of the requisite_create_screen root layout, not of the
 * fragment. isCurrentScreenVisible() reads that layout, and show() and hide() toggle it.
 */
class EditRequisiteScreenNew : Screen() {

    private var buttonBackRequisiteCreate: AppCompatImageButton? = null
    private var requisiteCreateScreen: RelativeLayout? = null


    private var buttonRequisiteCreate: Button? = null
    private var paymentSystemList: ListView? = null
    private var requisiteArrow: ImageView? = null
    private var choosePaymentSystemLayout: RelativeLayout? = null
    private var requisiteCreatePaymentLayout: LinearLayout? = null
    private var listRequisiteFields: TableLayout? = null
    private var requisiteCreatePaymentName: TextView? = null
    private var requisiteNameField: EditText? = null
    private var isDefaultSwitch: SwitchCompat? = null
    private var bankItemsSpinner: Spinner? = null

    private var paymentTypes: List<ApiResponseGetPaymentTypes.PaymentType>? = null
    private var buttonPaymentSystemBack: ImageButton? = null
    /**
     * This is the bPaymentTypeId of the type whose fields are built now. updateRequisite() sends
     * it.
     */
    private var curPaymentTypeId: String? = null
    /**
     * selectPaymentType() replaces this list with a new one for each payment type. It holds every
     * built field whose column is not accountNumber, in the order of the JSON array.
     */
    private var additionalFields: MutableList<Field>? = null
    /**
     * This field is set only when the payment type has a field with column accountNumber. When it
     * stays null, the account value comes from cardNumber instead.
     */
    private var accountNumber: Field? = null
    private var curRequisite: ApiResponseGetRequisites.Requisites? = null
    override fun isCurrentScreenVisible() = requisiteCreateScreen?.visibility == View.VISIBLE

    /**
     * The card number and secret come either from the web view result or from the stored
     * requisite. They are used only when accountNumber is null, and building an accountNumber
     * field resets both to empty.
     */
    private var cardNumber: String? = ""
    private var firstSecret: String? = ""

    /**
     * This flag is true when a field with the phone label was built. It makes updateRequisite()
     * strip the mask characters.
     */
    private var isPhoneNumber = false

    private var errorScreen: MoneyErrorScreen? = null

    private var dictionaryItemRes: DictionaryItemRes? = null
    private var selectedBankItem: DictionaryItemSelectionOption? = null
    /**
     * This is the bank spinner position from the last selection. -1 means no selection since the
     * last type change. validateAddButton() treats position 0 as "no bank", because show() maps
     * option index i to position i + 1.
     */
    private var bankSpinnerItemPos = -1

    private var requisitesScreen: RequisitesScreenNew? = null

    /**
     * Registers the newer list screen. On success its pull-to-refresh layout is triggered. This
     * can be set at the same time as the older screen below, and then both refresh.
     */
    fun setRequisiteScreen(requisitesScreen: RequisitesScreenNew?){
        this.requisitesScreen = requisitesScreen
    }

    private var oldRequisitesScreen: RequisitesScreen? = null

    fun setRequisiteScreen(requisitesScreen: RequisitesScreen?) {
        oldRequisitesScreen = requisitesScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.requisite_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        buttonBackRequisiteCreate =
            view.findViewById(R.id.button_back_requisite_create)
        buttonRequisiteCreate = view.findViewById(R.id.button_requisite_create)
        requisiteCreateScreen = view.findViewById(R.id.requisite_create_screen)


        paymentSystemList = view.findViewById(R.id.payment_system_list)
        requisiteArrow = view.findViewById(R.id.requisite_arrow)
        requisiteCreatePaymentLayout =
            view.findViewById(R.id.requisite_create_payment_layout)
        choosePaymentSystemLayout = view.findViewById(R.id.choose_payment_system_layout)
        listRequisiteFields = view.findViewById(R.id.list_requisite_fields)
        requisiteCreatePaymentName = view.findViewById(R.id.requisite_create_payment_name)
        isDefaultSwitch = view.findViewById(R.id.is_default_switch)
        buttonPaymentSystemBack = view.findViewById(R.id.button_payment_system_back)

        // The error screen is created once per view. Failure callbacks show it and then push it.
        buttonBackRequisiteCreate?.setOnClickListener { hide() }
        errorScreen = MoneyErrorScreen()
        errorScreen!!.hide()

        buttonPaymentSystemBack?.setOnClickListener {
            hidePaymentSystemScreen()
        }

        hidePaymentSystemScreen()
        isDefaultSwitch?.isChecked = false

        buttonRequisiteCreate?.setText(R.string.save)
        buttonRequisiteCreate?.setOnClickListener { updateRequisite() }

        // The cast needs the arrow's layoutParams to be margin params. A null arrow or other
        // params type throws here.
        val params = requisiteArrow?.layoutParams as ViewGroup.MarginLayoutParams
        params.rightMargin = (dpToPx(32f)).toInt()
        requisiteArrow?.layoutParams = params

        // The payment-type row is disabled and its arrow is hidden. Nothing in this class opens
        // the payment chooser, but selectPaymentType() still sets up its list.
        requisiteCreatePaymentLayout?.isEnabled = false
        requisiteArrow?.visibility = View.GONE

        // show() rebinds the save button to updateRequisite(), so the two calls just above are
        // repeated here.
        show()

        initWebViewResultListener()

        requisiteCreatePaymentName?.isEnabled = false
    }

    /**
     * This receives the result published under WEB_VIEW_RESULT_KEY on the parent fragment manager,
     * tied to this fragment's lifecycle. Either value can arrive as null.
     */
    private fun initWebViewResultListener() {
        parentFragmentManager.setFragmentResultListener(
            "WEB_VIEW_RESULT_KEY",
            this
        ) { requestKey, result ->
            cardNumber = result.getString("card")
            firstSecret = result.getString("first_secret")

            // The button is enabled whatever the result holds. The toast appears only when both
            // the card and the secret are non-empty.
            setCreateButtonEnabled(true)

            if (cardNumber.isNullOrEmpty().not() && firstSecret.isNullOrEmpty().not()) {
                showDataAdded()
            }
        }
    }

    private fun showDataAdded() {
        Toast.makeText(requireContext(), R.string.data_successfully_added, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * The button is enabled only when three things hold: there is an account value (either the
     * accountNumber field has text, or there is no such field and cardNumber is non-empty), the
     * bank position is not 0, and the name field has text. Every enabled required field must also
     * be filled. For example, with no accountNumber field and cardNumber "", cardEmpty is true and
     * the button is disabled without checking the loop. If cardNumber is null here, the !! throws.
     */
    private fun validateAddButton() {
        val cardEmpty = accountNumber == null && cardNumber!!.isEmpty()
        val accountNumberEmpty =
            accountNumber?.editText?.text.toString().isEmpty() && accountNumber?.editText != null

        var requiredFieldsFilled = true

        if (!(cardEmpty || accountNumberEmpty || bankSpinnerItemPos == 0)) {
            for (field in additionalFields!!) {
                // Disabled fields are skipped. createFieldItem() disables every edit text it
                // builds, so in practice only the name field decides the result.
                if (field.editText != null && field.editText!!.isEnabled && field.isRequired && !field.isFilled) {

                    setCreateButtonEnabled(false)
                    return
                }
            }
        } else {
            requiredFieldsFilled = false
        }

        val requisiteNameFilled = if (requiredFieldsFilled) {
            requisiteNameField?.text?.toString()?.isNotEmpty() == true
        } else {
            false
        }

        setCreateButtonEnabled(requiredFieldsFilled && requisiteNameFilled)
    }

    /**
     * The account value is taken from the accountNumber field when it exists, and otherwise from
     * cardNumber. For a phone, the regex keeps only digits and "+", so "+7 (912) 345-67-89"
     * becomes "+79123456789".
     */
    private fun updateRequisite() {

        val accountNumberValue = accountNumber?.run {
            val text = editText!!.text.toString()

            return@run if (isPhoneNumber) {
                text.replace("[^\\d+]".toRegex(), "")
            } else {
                text
            }

        } ?: cardNumber

        // curRequisite must be set by show() or setRequisites() before saving, or the !! throws.
        // The additional fields, firstSecret and the selected bank are packed into a body by
        // CreateRequisiteScreenNew.createRequestBody.
        TaxiApi.updateRequisiste(
            curRequisite!!.id,
            curPaymentTypeId,
            accountNumberValue,
            CreateRequisiteScreenNew.createRequestBody(additionalFields, firstSecret, selectedBankItem),
            requisiteNameField?.text?.toString(),
            if (isDefaultSwitch?.isChecked == true) 1 else 0,
            object : ICallbackAddRequisite {
                override fun error(throwable: Throwable) {

                    errorScreen!!.show { }
                    pushFragment(errorScreen!!)
                    Timber.e("Error: %s", throwable.message)
                }

                // The newer screen's pull-to-refresh is first ended and then started again, which
                // forces a reload. The older screen gets a direct refresh, and then this screen is
                // hidden.
                override fun success() {

                    if (requisitesScreen != null) {
                        Timber.e(" success requisitesScreen.refreshRequisites();")

                        requisitesScreen?.mPtrFrameLayout?.refreshComplete()
                        requisitesScreen?.mPtrFrameLayout?.autoRefresh(true)
                    }
                    oldRequisitesScreen?.refreshRequisites()
                    hide()

                }

                override fun fail(reason: String) {
                    Timber.e("Fail: %s", reason)

                    errorScreen!!.show(reason) { }
                    pushFragment(errorScreen!!)
                }
            })
    }

    fun hidePaymentSystemScreen() {
        choosePaymentSystemLayout?.visibility = View.GONE
    }

    private fun setCreateButtonEnabled(isValid: Boolean) {
        buttonRequisiteCreate?.isEnabled = isValid
        if (isValid) {
            buttonRequisiteCreate?.alpha = 1f
        } else {
            buttonRequisiteCreate?.alpha = 0.3f
        }
    }

    private fun disableView(elem: View) {
        elem.alpha = 0.3f
        elem.isEnabled = false
    }

    /**
     * Builds one row in listRequisiteFields from a JSON field description. The keys are read in
     * order, so a missing key stops the later reads. For example, if "column" is missing,
     * "required" keeps its default false and no " *" is added.
     */
    private fun createFieldItem(field: JSONObject) {
        val inflater = LayoutInflater.from(context)

        var nameRu = ""
        var column = ""
        var name = ""
        var required = false
        try {
            name = field.getString("name")
            nameRu = field.getString("nameRu")
            column = field.getString("column")
            required = field.getBoolean("required")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (required) {
            nameRu += " *"
        }

        when (name) {
            // Spinner with the banks to choose from
            "sbp_bank_id" -> {
                // Without a bank dictionary, the bank row is not built at all, and
                // bankSpinnerItemPos stays -1.
                val items = dictionaryItemRes ?: return
                val item = inflater.inflate(R.layout.item_spinner, listRequisiteFields, false)
                bankItemsSpinner = item.findViewById(R.id.spinner)

                val titleTv = item.findViewById<TextView>(R.id.tv_title)

                titleTv.text = nameRu

                val bankItems = items.options
                val bankItemAdapter =
                    BankItemAdapter(requireContext(), R.layout.item_bank_item, bankItems)
                bankItemsSpinner?.adapter = bankItemAdapter
                bankItemsSpinner?.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long,
                        ) {
                            selectedBankItem = parent.selectedItem as DictionaryItemSelectionOption

                            bankSpinnerItemPos = position
                            // Any selection enables the button directly and does not run
                            // validateAddButton().
                            setCreateButtonEnabled(true)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    }

                disableView(item)
                listRequisiteFields?.addView(item)
            }

            "button_open_webview" -> {
                try {
                    // A web view row means the account value comes from cardNumber, so any
                    // accountNumber field built earlier for this type is dropped.
                    accountNumber = null

                    val webViewUrl = field.getString("url")

                    val item =
                        inflater.inflate(
                            R.layout.item_open_web_view_button,
                            listRequisiteFields,
                            false
                        )

                    val button = item as Button

                    button.text = nameRu

                    button.setOnClickListener {
                        pushFragment(CashWebViewScreen.getInstance(webViewUrl))
                    }

                    item.visible(false)

                    listRequisiteFields?.addView(item)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            else -> {
                val item =
                    inflater.inflate(R.layout.requisite_item_edit, listRequisiteFields, false)
                val editTextTitle = item.findViewById<TextView>(R.id.requisite_item_edit_title)
                editTextTitle.text = nameRu

                val editTextField = item.findViewById<EditText>(R.id.requisite_item_edit_value)

                editTextField.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        validateAddButton()
                    }

                    override fun afterTextChanged(editable: Editable?) {
                    }
                })

                // Setting accountNumber clears cardNumber and firstSecret, because the value is
                // then typed into the field. That clearing also makes updateRequisite() send an
                // empty secret unless it is refilled.
                if ("accountNumber" == column) {
                    cardNumber = ""
                    firstSecret = ""

                    accountNumber = Field(name, item, editTextField, 0, required)
                } else {
                    additionalFields!!.add(Field(name, item, editTextField, 0, required))
                }

                when (name) {
                    "first_name", "last_name", "second_name" -> {
                        // Set input type to text
                        editTextField.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                    }
                }

                // The label compared here already carries the " *" added for required fields. So
                // the phone mask applies only when the phone field is marked required.
                if (nameRu.equals("Номер телефона *", ignoreCase = true)) {
                    isPhoneNumber = true

                    // The mask shows a +7 prefix and groups of 3, 3, 2 and 2 digits. Its
                    // placeholder becomes the hint.
                    val maskedListener = MaskedTextChangedListener.installOn(
                        editText = editTextField,
                        primaryFormat = "+7 ([000]) [000]-[00]-[00]",
                        affineFormats = ArrayList(),
                        affinityCalculationStrategy = AffinityCalculationStrategy.PREFIX,
                        valueListener = null
                    )

                    editTextField.inputType = EditorInfo.TYPE_CLASS_PHONE
                    editTextField.hint = maskedListener.placeholder()


                }

                // Every generated input is disabled. Only the name field from createEditText()
                // stays editable.
                disableView(editTextField)

                // setText fires the watcher added above, so validation runs once as each field is
                // built.
                editTextField.setText("")

                listRequisiteFields?.addView(item)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun createEditText(inflater: LayoutInflater, nameRu: String) {
        val item = inflater.inflate(R.layout.requisite_item_edit, listRequisiteFields, false)
        val editTextTitle = item.findViewById<TextView>(R.id.requisite_item_edit_title)
        editTextTitle.text = nameRu
        val editTextField = item.findViewById<EditText>(R.id.requisite_item_edit_value)

        editTextField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                validateAddButton()
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        editTextField.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES

        editTextField.setText("")

        requisiteNameField = editTextField
        listRequisiteFields?.addView(item)
    }

    @SuppressLint("SetTextI18n")
    private fun selectPaymentType(paymentId: String) {
        // The screen is shared by all rows: nothing of the previous row's type may stay.
        selectedBankItem = null
        bankSpinnerItemPos = -1
        isPhoneNumber = false
        accountNumber = null

        var found = false
        for (paymentType in paymentTypes!!) {
            if (paymentType.bPaymentTypeId == paymentId) {
                found = true
                curPaymentTypeId = paymentType.bPaymentTypeId


                requisiteCreatePaymentName?.text = paymentType.paymentTypeName

                listRequisiteFields?.removeAllViews()
                val fields = paymentType.fields

                // The adapter gets the current id. A click on the list rebuilds the fields for the
                // clicked type and hides the chooser.
                val paymentAdapter = PaymentTypeAdapter(paymentTypes, activity, paymentId)
                paymentSystemList?.adapter = paymentAdapter
                paymentSystemList?.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>, view: View?,
                        position: Int, id: Long,
                    ) {
                        if (!parent.isEnabled && paymentTypes != null) return
                        val paymentInfo = paymentTypes!![position]
                        selectPaymentType(paymentInfo.bPaymentTypeId)
                        hidePaymentSystemScreen()
                    }
                }

                // The list is created before any field is built, because each field's watcher and
                // the accountNumber branch use additionalFields.
                additionalFields = ArrayList()

                val inflater = LayoutInflater.from(context)
                // add name for account
                createEditText(inflater, "Название*")


                val len = fields.length()
                for (i in 0 until len) {
                    try {
                        val field = fields.getJSONObject(i)
                        createFieldItem(field)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                break
            }
        }

        // This branch handles the first payment type. It builds the name row after the type's
        // fields instead of before them.
        if (!found && paymentTypes!![0].bPaymentTypeId == paymentId) {
            val paymentType = paymentTypes!![0]
            curPaymentTypeId = paymentType.bPaymentTypeId

            requisiteCreatePaymentName?.text = paymentType.paymentTypeName


            listRequisiteFields?.removeAllViews()
            val fields = paymentType.fields

            val paymentAdapter = PaymentTypeAdapter(paymentTypes, activity, paymentId)
            paymentSystemList?.adapter = paymentAdapter
            paymentSystemList?.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>, view: View?,
                    position: Int, id: Long,
                ) {
                    if (!parent.isEnabled && paymentTypes != null) return
                    val paymentInfo = paymentTypes!![position]
                    selectPaymentType(paymentInfo.bPaymentTypeId)
                    hidePaymentSystemScreen()
                }
            }

            additionalFields = ArrayList()
            val len = fields.length()
            for (i in 0 until len) {
                try {
                    val field = fields.getJSONObject(i)
                    createFieldItem(field)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            val inflater = LayoutInflater.from(context)
            // add name for account
            createEditText(inflater, "Название*")
        }


        // The button is enabled after the rebuild whatever the field contents are. Later text
        // changes then run the full validation.
        setCreateButtonEnabled(true)
        hideKeyboard()
    }

    /**
     * Only stores the data, without building views. It is enough to set curRequisite for
     * updateRequisite().
     */
    fun setRequisites(
        paymentTypes: List<ApiResponseGetPaymentTypes.PaymentType>?,
        requisites: ApiResponseGetRequisites.Requisites?,
    ) {
        this.paymentTypes = paymentTypes
        this.curRequisite = requisites
    }

    /**
     * dictionaryItemRes is assigned before selectPaymentType(), because the bank row is built only
     * when the dictionary is present. The payment type id is converted to a string for the
     * comparison in selectPaymentType().
     */
    fun show(
        paymentTypes: List<ApiResponseGetPaymentTypes.PaymentType>?,
        requisites: ApiResponseGetRequisites.Requisites,
        dictionaryItemRes: DictionaryItemRes?,
    ) {
        this.paymentTypes = paymentTypes
        this.dictionaryItemRes = dictionaryItemRes

        show()
        curRequisite = requisites
        selectPaymentType("" + requisites.bPaymentTypeId)

        val additional = requisites.additional

        // When the type has no accountNumber column, the stored account number and
        // additional["first_secret"] fill cardNumber and firstSecret. This path needs additional
        // to be non-null.
        if (accountNumber == null) {
            cardNumber = requisites.accountNumber
            firstSecret = additional!!["first_secret"]

        } else {
            accountNumber!!.editText!!.setText(requisites.accountNumber)
        }
        isDefaultSwitch?.isChecked = requisites.isDefault != 0

        if (additional != null) {

            // The spinner position is the option index plus one. For example, a stored bank
            // matching options[2] selects position 3, and the selection listener then sets
            // selectedBankItem and bankSpinnerItemPos.
            val sbpBankId = additional["sbp_bank_id"]
            sbpBankId?.let {
                val items = dictionaryItemRes?.options ?: listOf()

                for (i in items.indices) {
                    if (items[i].value == it) {
                        bankItemsSpinner?.setSelection(i + 1)
                        break
                    }
                }

            }


            // Stored extra values are matched to fields by field name. Keys with no matching field
            // are ignored.
            for (field in additionalFields!!) {
                Timber.e(field.name)

                if (additional.containsKey(field.name)) {
                    field.editText!!.setText(additional[field.name])
                }
            }
        }

        // The name is set last, so the final watcher call validates with every other field already
        // filled.
        requisiteNameField?.setText(requisites.name)

    }

    /**
     * The save button is rebound on each show, so it always calls updateRequisite().
     */
    override fun show() {
        requisiteCreateScreen?.visibility = View.VISIBLE

        buttonRequisiteCreate?.setText(R.string.save)
        buttonRequisiteCreate?.setOnClickListener { updateRequisite() }
    }

    override fun hide() {
        requisiteCreateScreen?.visibility = View.GONE
    }
}
