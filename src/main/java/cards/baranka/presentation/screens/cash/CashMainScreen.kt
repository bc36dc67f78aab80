/*
 * Lets the user create a client check from a card, a sum and a client's phone. Cards show from the
 * UserInfo cache at once and are then refreshed from the server. Each list is kept both in the
 * cards field and in a fresh pager adapter, so the pager's current page indexes the same card.
 * createCheck validates the card, the sum and the phone in that order and only then sends the
 * request; on success, OnlineCashActivity opens CashQRScreen. A full-screen progress view covers
 * both requests.
 */
package cards.baranka.presentation.screens.cash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackCreateClientCheck
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.toast
import cards.baranka.presentation.activities.CassaActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.custom_views.FullscreenProgressView
import cards.baranka.presentation.custom_views.PriceEditText
import cards.baranka.presentation.screens.Screen
import cards.baranka.utility.CardOnlineCashView

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

/**
 * Online cash desk: pick a card, enter the sum and the client's phone, and a check is created;
 * its QR code opens in the same container.
 */
class CashMainScreen : Screen() {

    /**
     * Must match the pager's adapter, because createCheck reads the card at the pager's current
     * item from this list.
     */
    private var cards: List<ApiResponseClientCards.CardInfo> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cash_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.cashClientPhone).apply {
            // One listener instance is registered as both the text watcher and the focus listener,
            // and it formats input by PHONE_MASK.
            val listener = MaskedTextChangedListener(PHONE_MASK, this)
            addTextChangedListener(listener)
            onFocusChangeListener = listener
        }
        view.findViewById<View>(R.id.buttonCreateCheck).setOnClickListener { createCheck() }
        // Opens the check list with the ordinal of FragmentType.NONE as its argument.
        view.findViewById<TextView>(R.id.buttonCheckList).setOnClickListener {
            (activity as? OnlineCashActivity)?.createFragment(
                CashCheckListScreen.getInstance(OnlineCashActivity.FragmentType.NONE.ordinal)
            )
        }

        // The cached cards, or an empty list, fill the pager while the request below runs.
        showCards(UserInfo.clientCards.orEmpty())
        loadCards()
    }

    override fun onStart() {
        super.onStart()
        (activity as? OnlineCashActivity)?.apply {
            setMenuHeaderVisibility(true)
            // An empty page title falls back to the CASHBOX page's lastTitle.
            setToolbarTitle(getTitleFromAppPage(AppPage.CASHBOX).ifEmpty { AppPage.CASHBOX.lastTitle })
        }
    }

    private fun loadCards() {
        setLoading(true)
        TaxiApi.getBDriverBalances(UserInfo.phone, object : ICallbackClientCards {
            override fun Success(cards: List<ApiResponseClientCards.CardInfo>) {
                // The cache is shared, since MainScreen also reads and writes
                // UserInfo.clientCards.
                UserInfo.clientCards = cards
                setLoading(false)
                showCards(cards)
            }

            override fun fail(error: String) {
                setLoading(false)
                activity?.toast(error)
            }

            override fun error(throwable: Throwable) {
                setLoading(false)
                activity?.toast(getString(R.string.cash_cards_load_error))
            }
        })
    }

    private fun showCards(cards: List<ApiResponseClientCards.CardInfo>) {
        this.cards = cards
        // When the view is gone, the field is still updated but no adapter is set.
        view?.findViewById<ViewPager2>(R.id.cashCardsPager)?.adapter = CardsAdapter(cards)
    }

    private fun createCheck() {
        val root = view ?: return
        // getOrNull covers both an empty list and a page outside it, and both cases end in the
        // no-card toast.
        val card = cards.getOrNull(root.findViewById<ViewPager2>(R.id.cashCardsPager).currentItem)
        if (card == null) {
            activity?.toast(getString(R.string.cash_no_card))
            return
        }

        val priceField = root.findViewById<PriceEditText>(R.id.cashAmount)
        val price = CassaActivity.clearPrice(priceField.text.toString())
        // A text that is not a number counts as 0.0 and is rejected like zero. An empty field
        // gives null, then 0.0, so the error is shown, while 150 passes.
        if ((price.toDoubleOrNull() ?: 0.0) <= 0.0) {
            priceField.error = getString(R.string.cash_wrong_amount)
            return
        }

        val phoneField = root.findViewById<EditText>(R.id.cashClientPhone)
        val phoneText = phoneField.text.toString()
        // The mask is applied to the whole text, with the caret at its end and without
        // autocompletion. complete stays false until all ten mandatory digits after the constant
        // +7 are present, and extractedValue is the value that gets sent.
        val phone = Mask(PHONE_MASK).apply(CaretString(phoneText, phoneText.length), false)
        if (!phone.complete) {
            phoneField.error = getString(R.string.cash_wrong_phone)
            return
        }

        // The keyboard is hidden and the progress view shown before the request starts.
        hideKeyboard()
        setLoading(true)
        TaxiApi.createBClientCheck(UserInfo.phone, card.id, price, phone.extractedValue, object : ICallbackCreateClientCheck {
            override fun Success(checkInfo: ApiResponseCreateClientCheck.ClientCheck) {
                setLoading(false)
                (activity as? OnlineCashActivity)?.createFragment(
                    CashQRScreen.getInstance(
                        checkInfo.id,
                        checkInfo.creationDate,
                        checkInfo.url,
                        OnlineCashActivity.LastScreen.CASH_MAIN_SCREEN.ordinal
                    )
                )
            }

            override fun fail(error: String) {
                setLoading(false)
                activity?.toast(error)
            }

            override fun error(throwable: Throwable) {
                setLoading(false)
                activity?.toast(getString(R.string.cash_check_create_error))
            }
        })
    }

    /**
     * Does nothing when the view is gone.
     */
    private fun setLoading(isLoading: Boolean) {
        view?.findViewById<FullscreenProgressView>(R.id.cashLoading)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    override fun hide() {}

    override fun show() {}

    override fun isCurrentScreenVisible(): Boolean = isVisible

    private class CardsAdapter(private val cards: List<ApiResponseClientCards.CardInfo>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card_online_cash, parent, false)
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the
            // inflated card.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int = cards.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Pages of a ViewPager2 must fill it, so the card takes the whole width.
            CardOnlineCashView(holder.itemView, cards[position], ViewGroup.LayoutParams.MATCH_PARENT, position, cards.size)
        }
    }

    companion object {
        /**
         * The same mask drives input formatting and the completeness check in createCheck.
         */
        private const val PHONE_MASK = "{+7} ([000]) [000]-[00]-[00]"

        fun getInstance(): CashMainScreen = CashMainScreen()
    }
}
