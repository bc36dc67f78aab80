/*
 * Drives sign-in as a chain of server calls that switch between four panels: phone, code,
 * agreement and parks. The phone is built from the chosen country and the typed digits. An auth
 * scenario is then fetched and a registration request sent, and a code is asked for only when the
 * server requires one before the parks are listed. Choosing a park stores its customerId and leads
 * to registration, the agreement or the contract, each ending in finishLogin. finishLogin chains
 * client info, company settings and app pages, stopping with a visible error at any failure. Both
 * code-request buttons share one countdown that runs whenever the server demands a wait.
 */
package cards.baranka.presentation.activities

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import cards.baranka.R
import cards.baranka.data.callbacks.BaseCallback
import cards.baranka.data.callbacks.ICallbackAppSettings
import cards.baranka.data.callbacks.ICallbackClientInfo
import cards.baranka.data.callbacks.ICallbackCountries
import cards.baranka.data.callbacks.ICallbackGetAppPages
import cards.baranka.data.callbacks.ICallbackOtpVerification
import cards.baranka.data.callbacks.ICallbackParks
import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.ApiResponseSettings
import cards.baranka.data.dataModels.ClientPark
import cards.baranka.data.dataModels.Country
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.screens.ContractResult
import cards.baranka.presentation.screens.ContractScreen
import cards.baranka.presentation.screens.registration.RegistrationScreen
import cards.baranka.presentation.screens.registration.SaveCustomerIdCallback
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Login: country and phone, the code, the agreement, the park; then the user's data is loaded and
 * MainActivity opens. Also hosts RegistrationScreen and ContractScreen.
 */
class AuthorizeActivity : AppCompatActivity() {
    private lateinit var phonePanel: View
    private lateinit var codePanel: View
    private lateinit var agreementPanel: View
    private lateinit var parksPanel: View
    private lateinit var textPhoneCode: TextView
    private lateinit var editPhone: EditText
    private lateinit var buttonGetCode: Button
    private lateinit var textCodeHint: TextView
    private lateinit var editCode: EditText
    private lateinit var buttonResendCode: Button
    private lateinit var textAgreement: TextView
    private lateinit var listParks: LinearLayout
    private lateinit var textTimer: TextView
    private lateinit var textAuthError: TextView
    private lateinit var loading: View

    /**
     * Set by selectCountry; until the country list arrives it stays null and readPhone refuses to
     * go on.
     */
    private var country: Country? = null
    /**
     * Built by readPhone; requestCode, confirmCode and loadParks all send this value, so a
     * successful read must come first.
     */
    private var phone = ""
    /**
     * One countdown at a time: startCountdown cancels the previous timer and onDestroy cancels the
     * last.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorize)
        phonePanel = findViewById(R.id.phonePanel)
        codePanel = findViewById(R.id.codePanel)
        agreementPanel = findViewById(R.id.agreementPanel)
        parksPanel = findViewById(R.id.parksPanel)
        textPhoneCode = findViewById(R.id.textPhoneCode)
        editPhone = findViewById(R.id.editPhone)
        buttonGetCode = findViewById(R.id.buttonGetCode)
        textCodeHint = findViewById(R.id.textCodeHint)
        editCode = findViewById(R.id.editCode)
        buttonResendCode = findViewById(R.id.buttonResendCode)
        textAgreement = findViewById(R.id.textAgreement)
        listParks = findViewById(R.id.listParks)
        textTimer = findViewById(R.id.textTimer)
        textAuthError = findViewById(R.id.textAuthError)
        loading = findViewById(R.id.authorizeLoading)

        // Get code reads the number first; resend reuses the phone from an earlier successful
        // read.
        buttonGetCode.setOnClickListener { if (readPhone()) requestCode() }
        buttonResendCode.setOnClickListener { requestCode() }
        findViewById<Button>(R.id.buttonConfirmCode).setOnClickListener { confirmCode() }
        // Register skips the code step and goes straight to the parks list in registration mode.
        findViewById<Button>(R.id.buttonRegister).setOnClickListener { if (readPhone()) loadParks(true) }
        // Acceptance is remembered in UserInfo, so choosePark skips the agreement on later logins.
        findViewById<Button>(R.id.buttonAcceptAgreement).setOnClickListener {
            UserInfo.agreementApplied = true
            finishLogin()
        }

        // The signed agent contract lets the login go on.
        lifecycleScope.launch {
            // Every emitted result closes the top fragment and resumes the login; lifecycleScope
            // stops collecting when the activity is destroyed.
            ContractResult.flow.collect {
                hideLoading()
                supportFragmentManager.popBackStack()
                finishLogin()
            }
        }

        // Countries are requested on every start, before the saved-session check.
        loadCountries()
        // A saved session goes straight on.
        if (UserInfo.phone != null && UserInfo.customerId != null) finishLogin()
    }

    override fun onDestroy() {
        // Stops pending ticks so the timer no longer updates views of a destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

    fun showLoading() {
        loading.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading.visibility = View.GONE
    }

    private fun showError(error: String?) {
        // A null or empty message falls back to a generic error text.
        textAuthError.text = if (error.isNullOrEmpty()) getString(R.string.auth_error_unknown) else error
        textAuthError.visibility = View.VISIBLE
    }

    private fun showPanel(panel: View) {
        // Afterwards exactly one of the four panels is visible; passing any other view hides all
        // four.
        for (p in listOf(phonePanel, codePanel, agreementPanel, parksPanel)) {
            p.visibility = if (p == panel) View.VISIBLE else View.GONE
        }
        // Switching panels also clears an earlier error.
        textAuthError.visibility = View.GONE
        // The resend countdown belongs to the code panel.
        if (panel != codePanel) textTimer.visibility = View.GONE
    }

    private fun loadCountries() {
        // Success needs at least one country, because the first one is selected at once.
        TaxiApi.getCountries(object : ICallbackCountries {
            override fun Success(countries: List<Country>) {
                val spinner = findViewById<Spinner>(R.id.spinnerCountry)
                // The adapter keeps the list order, so a spinner position indexes countries
                // directly.
                spinner.adapter = ArrayAdapter(
                    this@AuthorizeActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    countries.map { it.countryName }
                )
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        selectCountry(countries[position])
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
                // Selects the first country at once, without waiting for the spinner to report a
                // selection.
                selectCountry(countries.first())
            }

            override fun fail(error: String?) {
                showError(error)
            }
        })
    }

    private fun selectCountry(selected: Country) {
        country = selected
        // For example, phoneCode 7 is shown as +7.
        textPhoneCode.text = "+${selected.phoneCode}"
        // The field accepts at most maxLength characters, and readPhone requires exactly that
        // many.
        editPhone.filters = arrayOf(InputFilter.LengthFilter(selected.maxLength))
    }

    /**
     * The phone as the server and UserInfo keep it: the country's code and the number, no plus.
     */
    private fun readPhone(): Boolean {
        // With no country selected the read fails without showing an error.
        val selected = country ?: return false
        // With maxLength 10, nine typed characters show the length error and phone keeps its
        // earlier value.
        if (editPhone.text.length != selected.maxLength) {
            showError(getString(R.string.auth_phone_length, selected.maxLength))
            return false
        }
        // For example, code 7 followed by ten typed digits gives an eleven-character phone.
        phone = selected.phoneCode + editPhone.text
        return true
    }

    private fun requestCode() {
        showLoading()
        // The scenario is fetched first so the code hint can name a call or an SMS; registration
        // starts only inside its callback.
        TaxiApi.getAuthScenario { scenario ->
            TaxiApi.userRegister(phone, TaxiApi.API_VERSION, object : ICallbackUserRegisterWithAuth {
                override fun Success(needSmsVerification: Boolean) {
                    hideLoading()
                    // When no code is needed, the flow goes straight to the parks list.
                    if (needSmsVerification) showCodePanel(scenario) else loadParks(false)
                }

                // This overload also carries the server's errorType, but only the message is
                // shown.
                override fun error(error: String?, errorType: String?) {
                    hideLoading()
                    showError(error)
                }

                // The server asked for a wait, so both request buttons are locked for that many
                // seconds.
                override fun timeoutError(seconds: Int) {
                    hideLoading()
                    startCountdown(seconds)
                }

                override fun fail(error: String?) {
                    hideLoading()
                    showError(error)
                }

                override fun error(throwable: Throwable) {
                    hideLoading()
                    showError(throwable.localizedMessage)
                }
            }, 1)
        }
    }

    private fun showCodePanel(scenario: TaxiApi.AuthScenario) {
        showPanel(codePanel)
        // Any scenario other than CALL gets the SMS hint.
        textCodeHint.setText(if (scenario == TaxiApi.AuthScenario.CALL) R.string.auth_code_call else R.string.auth_code_sms)
        // Clears a code typed for an earlier request.
        editCode.setText("")
        editCode.requestFocus()
    }

    /**
     * Retry-After: the code can be asked again when the countdown ends.
     */
    private fun startCountdown(seconds: Int) {
        timer?.cancel()
        // Only the two buttons that request a code are locked; confirming a typed code stays
        // possible.
        buttonGetCode.isEnabled = false
        buttonResendCode.isEnabled = false
        textTimer.text = getString(R.string.auth_retry_after, seconds)
        textTimer.visibility = View.VISIBLE
        // Ticks every second over the whole wait; for example, 30 seconds run 30000 ms.
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 29001 ms left reads 30, and 1 ms left reads 1, so 0
                // never shows before onFinish.
                textTimer.text = getString(R.string.auth_retry_after, ((millisUntilFinished + 999) / 1000).toInt())
            }

            override fun onFinish() {
                textTimer.visibility = View.GONE
                buttonGetCode.isEnabled = true
                buttonResendCode.isEnabled = true
            }
        }.start()
    }

    private fun confirmCode() {
        showLoading()
        // Sends the phone saved by readPhone, not the current content of the phone field.
        TaxiApi.userConfirm(phone, editCode.text.toString(), object : ICallbackOtpVerification {
            override fun success() {
                hideLoading()
                // A confirmed code leads to the same parks step as a login that needed no code.
                loadParks(false)
            }

            // A wait imposed on confirmation uses the same countdown as a code request.
            override fun timeoutError(seconds: Int) {
                hideLoading()
                startCountdown(seconds)
            }

            override fun fail(error: String?) {
                hideLoading()
                showError(error)
            }

            override fun error(throwable: Throwable) {
                hideLoading()
                showError(throwable.localizedMessage)
            }
        })
    }

    /**
     * The parks of the phone, or with register the parks it may register in.
     */
    private fun loadParks(register: Boolean) {
        showLoading()
        // Each park button also captures register, so the later choice knows which path it came
        // from.
        TaxiApi.getClientParks(phone, register, object : ICallbackParks {
            override fun Success(parks: List<ClientPark>) {
                hideLoading()
                showPanel(parksPanel)
                // Drops the buttons of an earlier load, so repeated loads do not stack lists.
                listParks.removeAllViews()
                for (park in parks) {
                    val button = Button(this@AuthorizeActivity)
                    button.text = park.name
                    button.setOnClickListener { choosePark(park, register) }
                    listParks.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }

            override fun fail(error: String?) {
                hideLoading()
                showError(error)
            }

            override fun error(throwable: Throwable) {
                hideLoading()
                showError(throwable.localizedMessage)
            }
        })
    }

    /**
     * A driver who registered automatically signs the park's agent contract (an empty id names
     * the park's own); anyone else accepts the agreement once.
     */
    private fun choosePark(park: ClientPark, register: Boolean) {
        // Stored before branching, so the registration screen and the later calls see the chosen
        // park.
        UserInfo.customerId = park.customerId
        if (register) {
            // On the registration path, this method does not store the phone in UserInfo.
            pushScreen(RegistrationScreen.newInstance(phone))
            return
        }
        // With phone and customerId both saved, the next start goes straight to finishLogin.
        UserInfo.phone = phone
        when {
            // An accepted agreement wins over the auto-registration contract because it is checked
            // first.
            UserInfo.agreementApplied -> finishLogin()
            // Auto-registered drivers get the contract screen; its result comes back through
            // ContractResult.flow, collected in onCreate.
            UserInfo.fromAuthoregistration -> pushScreen(ContractScreen.newInstance(""))
            else -> showAgreement()
        }
    }

    private fun showAgreement() {
        showLoading()
        TaxiApi.appSettings(object : ICallbackAppSettings {
            override fun Success(agreementContent: String?) {
                hideLoading()
                showPanel(agreementPanel)
                // The content is HTML rendered in compact mode; null content shows an empty
                // agreement.
                textAgreement.text = HtmlCompat.fromHtml(agreementContent ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
            }

            override fun fail(error: String?) {
                hideLoading()
                showError(error)
            }

            override fun error(throwable: Throwable) {
                hideLoading()
                showError(throwable.localizedMessage)
            }
        })
    }

    private fun pushScreen(screen: androidx.fragment.app.Fragment) {
        // add keeps the login panels underneath; the back-stack entry lets Back or popBackStack
        // remove the screen.
        supportFragmentManager.beginTransaction()
            .add(R.id.main_fragment_layout, screen)
            .addToBackStack(null)
            .commit()
    }

    /**
     * The push token goes to the server under the user; client info, company settings and app
     * pages are loaded; then MainActivity opens.
     */
    private fun finishLogin() {
        showLoading()
        // The token is sent alongside the chain below, and its outcome does not hold back the
        // login.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            TaxiApi.registerClientPushToken(token, SaveCustomerIdCallback())
        }
        // Reads UserInfo.phone, so choosePark or a saved session must have set it first.
        TaxiApi.getClientInfo(UserInfo.phone, object : ICallbackClientInfo {
            override fun Success(clientInfo: ApiResponseClientInfo.ClientInfo) {
                // The loading indicator stays up through the chain until a failure or the final
                // step.
                UserInfo.clientInfo = clientInfo
                loadCompanySettings()
            }

            override fun fail(error: String?) {
                hideLoading()
                showError(error)
            }

            override fun error(throwable: Throwable) {
                hideLoading()
                showError(throwable.localizedMessage)
            }
        })
    }

    private fun loadCompanySettings() {
        TaxiApi.loadAppCompanySettings(UserInfo.phone, object : BaseCallback<ApiResponseSettings.CurrencyHolder> {
            // The currency data is not used here; success only moves on to the next step.
            override fun success(data: ApiResponseSettings.CurrencyHolder?) {
                loadAppPages()
            }

            override fun fail(error: String?) {
                hideLoading()
                showError(error)
            }
        })
    }

    private fun loadAppPages() {
        TaxiApi.getAppPages(0.0, 0.0, object : ICallbackGetAppPages {
            override fun Success(pages: ApiResponseGetAppPages.Pages?) {
                UserInfo.appPages = pages
                // Only this last step opens MainActivity, and finish removes the login screen from
                // the back stack.
                startActivity(Intent(this@AuthorizeActivity, MainActivity::class.java))
                finish()
            }

            override fun fail(error: String?) {
                hideLoading()
                showError(error)
            }

            override fun error(throwable: Throwable) {
                hideLoading()
                showError(throwable.localizedMessage)
            }
        })
    }

    companion object {
        /**
         * Enables or disables the view and everything inside it.
         */
        fun recSetEnabled(view: View, enabled: Boolean) {
            // Recursion reaches the whole subtree, such as a panel, its rows and their buttons.
            view.isEnabled = enabled
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) recSetEnabled(view.getChildAt(i), enabled)
            }
        }

        /**
         * Uses the system display density and rounds to the nearest pixel; for example, 16 dp at
         * density 2.0 gives 32 px.
         */
        fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
    }
}
