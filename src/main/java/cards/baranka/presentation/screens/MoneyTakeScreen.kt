/*
 * Lets the user withdraw money from the card selected in MainActivity through a chain of server
 * calls. onViewCreated loads the rules text with its banners and the requisites. Choosing the
 * default requisite starts the limits request and, if an amount is already typed, the preview. The
 * amount field feeds curSum, and the send button is enabled only while curSum is positive and a
 * requisite is set. Failures and results go to three overlay screens that are filled first and
 * then pushed, and sendTicket opens a confirm dialog whose buttons SendTicketDialogListener
 * handles.
 */
package cards.baranka.presentation.screens

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackGeWithdrawPreview
import cards.baranka.data.callbacks.ICallbackGetLimits
import cards.baranka.data.callbacks.ICallbackRequisites
import cards.baranka.data.callbacks.ICallbackTicketDescription
import cards.baranka.data.dataModels.ApiResponseGetRequisites
import cards.baranka.data.dataModels.ApiResponseGetWithdrawLimits
import cards.baranka.data.dataModels.ApiResponseGetWithdrawPreview
import cards.baranka.data.dataModels.TicketDescription
import cards.baranka.data.server.TaxiApi
import cards.baranka.extensions.visible
import cards.baranka.framework.analytics.sendAmplitudeEvent
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.utils.AppState
import cards.baranka.presentation.utils.getCurrency
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Withdrawal of the selected card's money to the default requisite: the rules text and banners,
 * the requisite, the limits, the amount with its preview, then the payout request.
 */
class MoneyTakeScreen : Screen() {

    lateinit var editSum: AppTextInputEditText
    lateinit var tableMarketplaceBanner: TableLayout

    /**
     * The whole part of the typed amount; 0 when the field is empty or does not parse.
     */
    var curSum = 0
    /**
     * The overlays are created with each new view and pushed when needed; hide() hides all three.
     */
    var loaderScreen: MoneyLoaderScreen? = null
    var resultScreen: MoneyResultScreen? = null
    var errorScreen: MoneyErrorScreen? = null

    private var screen: View? = null
    private var textDescription: TextView? = null
    private var textRequisite: TextView? = null
    private var textLimits: TextView? = null
    private var textPreview: TextView? = null
    private var buttonSend: Button? = null

    /**
     * Both stay null until the server answers. The limits link only acts once limits is set.
     */
    private var requisite: ApiResponseGetRequisites.Requisites? = null
    private var limits: ApiResponseGetWithdrawLimits? = null

    /**
     * Null when the host is not MainActivity, which skips the limits and preview requests.
     */
    private val cardId: String?
        get() = (activity as? MainActivity)?.selectedCardId

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.money_take, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        screen = view.findViewById(R.id.money_take_screen)
        textDescription = view.findViewById(R.id.money_take_description)
        textRequisite = view.findViewById(R.id.money_take_requisite_name)
        textLimits = view.findViewById(R.id.money_take_limits)
        textPreview = view.findViewById(R.id.money_take_preview)
        buttonSend = view.findViewById(R.id.button_money_take_send)
        editSum = view.findViewById(R.id.money_take_sum_edit)
        tableMarketplaceBanner = view.findViewById(R.id.money_take_marketplace_banner)

        loaderScreen = MoneyLoaderScreen()
        resultScreen = MoneyResultScreen()
        errorScreen = MoneyErrorScreen()

        val toolbar = view.findViewById<Toolbar>(R.id.money_take_toolbar)
        toolbar.setNavigationOnClickListener(NavDrawerClickListener(toolbar, this))

        // The limits link does nothing until limits have loaded.
        textLimits?.setOnClickListener { limits?.let { pushFragment(LimitsScreen.newInstance(it)) } }
        // Hidden until getWithdrawLimits succeeds.
        textLimits?.visible(false)
        buttonSend?.setOnClickListener { sendTicket() }
        setSendButtonEnabled(false)

        scope.launch {
            editSum.textFlowState.collect {
                // For example, "150.75" gives 150, and "abc" or "" gives 0. A non-positive amount
                // clears the old preview.
                curSum = it.toBigDecimalOrNull()?.toInt() ?: 0
                if (curSum <= 0) textPreview?.text = ""
                setSendButtonEnabled(curSum > 0 && requisite != null)
            }
        }
        scope.launch { observeEditSum(this@MoneyTakeScreen) }

        loadDescription()
        loadRequisites()
    }

    override fun onDestroyView() {
        // Cancels the coroutines launched in onViewCreated, so they stop touching the views of a
        // destroyed layout.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun loadDescription() {
        // The anonymous callback delegates every method to banners except Success, which sets the
        // rules text and then forwards.
        val banners = TicketDescriptionCallback(this)
        // Clearing first keeps a reload from adding the banners twice.
        tableMarketplaceBanner.removeAllViews()
        TaxiApi.getTicketDescription(object : ICallbackTicketDescription by banners {
            override fun Success(ticketDescription: TicketDescription.Response) {
                // Answers that arrive after the view is gone are dropped.
                if (view == null) return
                textDescription?.text = ticketDescription.text
                banners.Success(ticketDescription)
            }
        })
    }

    private fun loadRequisites() {
        TaxiApi.getRequisites(object : ICallbackRequisites {
            override fun Success(requisites: List<ApiResponseGetRequisites.Requisites>) {
                if (view == null) return
                // The payout request names no requisite: the server pays to the default one.
                selectRequisite(requisites.firstOrNull { it.isDefault != 0 })
            }

            override fun fail(error: String) {
                Timber.tag(TAG).e("getRequisites fail: %s", error)
                // A failed request is shown like having no requisite, so sending stays disabled.
                if (view != null) selectRequisite(null)
            }

            override fun error(throwable: Throwable) {
                Timber.tag(TAG).e(throwable)
                if (view != null) selectRequisite(null)
            }
        })
    }

    private fun requisiteTitle(r: ApiResponseGetRequisites.Requisites): String {
        val account = r.accountNumber ?: ""
        // Cards show only their last digits; wallets, phones and accounts show in full.
        val shown = if (r.paymentTypeName == BANK_CARD_NUMBER_KEY) "•••• " + account.takeLast(4) else account
        // For example, an unnamed card requisite with account 123456781234 shows "Карта банка ••••
        // 1234". A name, when present, replaces the type name.
        return "${if (r.name.isNullOrEmpty()) r.paymentTypeName else r.name} $shown"
    }

    private fun selectRequisite(r: ApiResponseGetRequisites.Requisites?) {
        requisite = r
        textRequisite?.text = r?.let { requisiteTitle(it) } ?: getString(R.string.money_take_no_requisites)
        // Re-evaluates send, since the amount may have been typed before the requisite arrived.
        setSendButtonEnabled(curSum > 0 && r != null)
        if (r != null) {
            loadLimits(r)
            // Fetches the preview for an amount typed before the requisite was known.
            if (curSum > 0) loadWithdrawPreview(editSum.textFlowState.value)
        }
    }

    private fun loadLimits(r: ApiResponseGetRequisites.Requisites) {
        // Without a selected card, no limits are requested.
        val card = cardId ?: return
        TaxiApi.getWithdrawLimits(card, r.id, object : ICallbackGetLimits {
            override fun success(limits: ApiResponseGetWithdrawLimits) {
                if (view == null) return
                // The label is needed because the parameter shadows the property.
                this@MoneyTakeScreen.limits = limits
                textLimits?.visible(true)
            }

            override fun fail(error: String) {
                // A failure opens the error overlay with the server's message.
                showError(error, WithdrawLimitsFailCallback)
            }

            override fun error(throwable: Throwable) {
                Timber.tag(TAG).e(throwable)
                showError(null, WithdrawLimitsFailCallback)
            }
        })
    }

    /**
     * Asks the server what the amount gives after commission, for the chosen requisite.
     */
    fun loadWithdrawPreview(amount: String) {
        val r = requisite ?: return
        val card = cardId ?: return
        // The payout request takes whole roubles, so the preview is asked for the same amount.
        val whole = amount.toBigDecimalOrNull()?.toInt()?.toString() ?: return
        TaxiApi.getWithdrawPreview(card, r.id, whole, object : ICallbackGeWithdrawPreview {
            override fun success(preview: ApiResponseGetWithdrawPreview) {
                if (view == null) return
                // A response without a body leaves the preview unchanged.
                val p = preview.response ?: return
                // A missing commission shows as 0 and a missing total as empty, each followed by
                // the currency.
                textPreview?.text = getString(
                    R.string.money_take_preview,
                    p.commission ?: "0", getCurrency(), p.total ?: "", getCurrency()
                )
            }

            override fun fail(error: String) {
                textPreview?.text = ""
                showError(error, WithdrawPreviewFailCallback)
            }

            override fun error(throwable: Throwable) {
                Timber.tag(TAG).e(throwable)
                showError(null, WithdrawPreviewFailCallback)
            }
        })
    }

    private fun showError(text: String?, callback: MoneyErrorScreen.ICallback) {
        // Once the view is gone, no overlay is pushed.
        if (view == null) return
        // The overlay is filled before the push, so it shows the text even though its view is
        // created later.
        errorScreen!!.show(text, callback)
        pushFragment(errorScreen!!)
    }

    private fun sendTicket() {
        // The same rule as the send button's enabled state.
        if (curSum <= 0 || requisite == null) return
        hideKeyboard()
        editSum.clearFocus()
        // The loader is pushed before the dialog, so it sits behind it; cancelling the dialog
        // hides it again.
        pushFragment(loaderScreen!!)
        val listener = SendTicketDialogListener(this, Handler(Looper.getMainLooper()), context)
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.money_take_confirm, curSum.toString(), getCurrency()))
            .setPositiveButton(R.string.money_yes, listener)
            .setNegativeButton(R.string.money_no, listener)
            .setOnCancelListener { loaderScreen?.hide() }
            .show()
        // getButton returns the button only after show(), so the colour is set afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.dialogNoButtonColor))
    }

    private fun setSendButtonEnabled(enabled: Boolean) {
        buttonSend?.isEnabled = enabled
        // A disabled button shows at 30% opacity.
        buttonSend?.alpha = if (enabled) 1f else 0.3f
    }

    fun sendAmplitudeMoneyTakeEvent(param: String) {
        sendAmplitudeEvent(MONEY_TAKE_EVENT, mapOf(MONEY_TAKE_EVENT_KEY to param))
    }

    /**
     * Clears the amount, the preview and the send state together.
     */
    fun resetEditSum() {
        editSum.setText("")
        editSum.clearFocus()
        curSum = 0
        textPreview?.text = ""
        setSendButtonEnabled(false)
    }

    /**
     * A plain substring check: any URL containing wa.me counts.
     */
    fun isWhatsAppLink(pageUrl: String?): Boolean = pageUrl?.contains("wa.me") == true

    fun startIntent(pageUrl: String?) {
        // Surrounding spaces are trimmed before parsing.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl?.trim())))
    }

    fun startFragmentForBanner(pageUrl: String?) {
        (activity as? MainActivity)?.setFragment(AppState.Webbanner, pageUrl)
    }

    override fun show() {
        screen?.visible(true)
    }

    /**
     * Hiding the screen also hides its three overlays and the keyboard.
     */
    override fun hide() {
        screen?.visible(false)
        loaderScreen?.hide()
        resultScreen?.hide()
        errorScreen?.hide()
        hideKeyboard()
    }

    override fun isCurrentScreenVisible() = screen?.visibility == View.VISIBLE

    companion object {
        const val TAG = "MoneyTakeScreen"
    }
}
