/*
 * Shows the client's cards in a horizontal snapping list, with the selected card's transactions
 * below. When card scrolling settles, the fully visible card is selected, and selectCard resets
 * the paging fields. loadTransactions then requests DAYS_PER_PAGE days at a time, advancing
 * offsetDays after each page. An empty page or any failure marks the list as fully loaded. Each
 * reply is checked against the card it was requested for. A new-version notice comes from the
 * company settings.
 */
package cards.baranka.presentation.screens.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.UpgradeModel
import cards.baranka.data.callbacks.BaseCallback
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackTransactions
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseSettings
import cards.baranka.data.dataModels.ApiResponseTransactions
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.GlobalData
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.adapters.BalanceCardAdapter
import cards.baranka.presentation.adapters.ProgressAdapterDelegate
import cards.baranka.presentation.adapters.ProgressItem
import cards.baranka.presentation.adapters.TransactionAdapterDelegate
import cards.baranka.presentation.screens.CardsItemDecoration
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AppState

import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The balances: the cards, and below them the transactions of the card in view, loaded
 * [DAYS_PER_PAGE] days at a time while the list is scrolled down.
 */
class MainScreen : Screen() {

    /**
     * Root of the screen's content; show, hide and isCurrentScreenVisible toggle it, so they need
     * onViewCreated to have run.
     */
    private lateinit var screen: View
    private lateinit var rvCards: RecyclerView
    private lateinit var rvTransactions: RecyclerView
    private lateinit var textNoTransactions: TextView
    /**
     * Lazy because the fragment has no context when its fields are created.
     */
    private val cardsLayoutManager by lazy { LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) }
    /**
     * The adapter's callback reloads all balances.
     */
    private val cardAdapter = BalanceCardAdapter { refreshBalance() }
    /**
     * Items are the transactions plus, while a page loads, one trailing ProgressItem; each kind
     * has its own delegate.
     */
    private val transactionsAdapter = ListDelegationAdapter<List<Any>>(TransactionAdapterDelegate(), ProgressAdapterDelegate())
    private val transactions = mutableListOf<ApiResponseTransactions.Transaction>()
    /**
     * Paging state for the selected card: offsetDays counts the days already requested, loading
     * blocks a second request, and allLoaded stops any further ones.
     */
    private var cardId: String? = null
    private var offsetDays = 0
    private var loading = false
    private var allLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.main_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        screen = view.findViewById(R.id.main_screen)
        view.findViewById<View>(R.id.button_menu_main).setOnClickListener {
            (activity as? MainActivity)?.openNavDrawer()
        }
        view.findViewById<TextView>(R.id.main_title).text = getTitleFromAppPage(AppPage.BALANCES)
        textNoTransactions = view.findViewById(R.id.main_no_transactions)

        rvCards = view.findViewById(R.id.main_cards)
        rvCards.layoutManager = cardsLayoutManager
        rvCards.addItemDecoration(CardsItemDecoration())
        rvCards.adapter = cardAdapter
        PagerSnapHelper().attachToRecyclerView(rvCards)
        rvCards.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // NO_POSITION means no card is fully visible, and then the selection stays as
                    // it is.
                    val position = cardsLayoutManager.findFirstCompletelyVisibleItemPosition()
                    if (position != RecyclerView.NO_POSITION) selectCard(cardAdapter.findItem(position).id)
                }
            }
        })

        rvTransactions = view.findViewById(R.id.main_transactions)
        rvTransactions.layoutManager = LinearLayoutManager(context)
        rvTransactions.adapter = transactionsAdapter
        rvTransactions.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs after each scroll that reaches the bottom; loadTransactions itself drops
                // repeated calls.
                if (!recyclerView.canScrollVertically(1)) loadTransactions()
            }
        })

        UserInfo.clientCards?.let { showCards(it) }
        refreshBalance()
        loadUpgrade(view)
    }

    override fun onResume() {
        super.onResume()
        GlobalData.lastAppState = AppState.Main
    }

    /**
     * Loads the balances again.
     */
    fun refreshBalance() {
        TaxiApi.getBDriverBalances(UserInfo.phone, object : ICallbackClientCards {
            override fun Success(cards: List<ApiResponseClientCards.CardInfo>) {
                UserInfo.clientCards = cards
                // The cache is updated even when the view is already gone.
                if (view != null) showCards(cards)
            }

            override fun fail(error: String?) {
                if (view != null) cardAdapter.stopLoading()
            }

            override fun error(throwable: Throwable) {
                if (view != null) cardAdapter.stopLoading()
            }
        })
    }

    private fun showCards(cards: List<ApiResponseClientCards.CardInfo>) {
        cardAdapter.stopLoading()
        // Rebinds the cards even when nothing changed, so that their spinners stop.
        cardAdapter.submitList(cards) { cardAdapter.notifyDataSetChanged() }
        // Only the first list of cards picks a card: the activity's selectedCardId, or the first
        // card when that id is missing, because indexOfFirst gives -1 and that is raised to 0. For
        // cards A, B and C with B selected, index 1 is scrolled to.
        if (cardId == null && cards.isNotEmpty()) {
            val selected = (activity as? MainActivity)?.selectedCardId
            val index = cards.indexOfFirst { it.id == selected }.coerceAtLeast(0)
            rvCards.scrollToPosition(index)
            selectCard(cards[index].id)
        }
    }

    private fun selectCard(id: String?) {
        if (id == null) return
        (activity as? MainActivity)?.setSelectedCardId(id)
        // Settling on the card already shown reloads nothing.
        if (id == cardId) return
        cardId = id
        transactions.clear()
        offsetDays = 0
        allLoaded = false
        // loading is cleared even if a request for the old card is still running; that reply is
        // then dropped by the card check.
        loading = false
        loadTransactions()
    }

    private fun loadTransactions() {
        val card = cardId ?: return
        if (loading || allLoaded) return
        loading = true
        showTransactions()
        // With DAYS_PER_PAGE at 30, the calls pass offsets 0, 30, 60 and so on, each with 30.
        TaxiApi.getTransactions(UserInfo.phone, card, offsetDays, DAYS_PER_PAGE, object : ICallbackTransactions {
            override fun Success(list: List<ApiResponseTransactions.Transaction>) {
                // card is the id captured for this request, so a reply for another card changes
                // nothing.
                if (card != cardId) return
                loading = false
                offsetDays += DAYS_PER_PAGE
                transactions.addAll(list)
                // An empty page is taken as the end of the history.
                if (list.isEmpty()) allLoaded = true
                if (view != null) showTransactions()
            }

            // A failure ends paging for this card; only selecting a different card resets
            // allLoaded.
            override fun fail(error: String?) = stop(card)

            override fun error(throwable: Throwable) = stop(card)
        })
    }

    private fun stop(card: String) {
        if (card != cardId) return
        loading = false
        allLoaded = true
        if (view != null) showTransactions()
    }

    private fun showTransactions() {
        // Both branches hand the adapter a new list, never the mutable transactions list itself.
        transactionsAdapter.items = if (loading) transactions + ProgressItem else transactions.toList()
        transactionsAdapter.notifyDataSetChanged()
        // The empty-text shows only when no request is running and nothing was loaded, which
        // includes a failed first page.
        textNoTransactions.visibility = if (!loading && transactions.isEmpty()) View.VISIBLE else View.GONE
        // A short page may not fill the screen, and then no scroll event comes. After layout, the
        // next page is requested if the list still cannot scroll down. For example, three
        // transactions at offset 0 lead straight to the request at offset 30.
        if (!loading && !allLoaded) rvTransactions.post {
            if (view != null && !rvTransactions.canScrollVertically(1)) loadTransactions()
        }
    }

    /**
     * The notice of a new version that the company settings carry, while it is active.
     */
    private fun loadUpgrade(view: View) {
        TaxiApi.loadAppCompanySettings(UserInfo.phone, object : BaseCallback<ApiResponseSettings.CurrencyHolder> {
            override fun success(data: ApiResponseSettings.CurrencyHolder) {
                val upgrade = data.upgrade ?: return
                // isActive is compared with true so that null counts as inactive; the fragment's
                // view is checked because the reply can arrive after it is destroyed.
                if (upgrade.isActive == true && this@MainScreen.view != null) {
                    showUpgrade(view, UpgradeModel(upgrade.isActive, upgrade.title, upgrade.content, upgrade.allowClose, upgrade.url))
                }
            }

            override fun fail(error: String?) {}
        })
    }

    private fun showUpgrade(view: View, upgrade: UpgradeModel) {
        val notice = view.findViewById<View>(R.id.upgrade_notice)
        view.findViewById<TextView>(R.id.upgrade_title).text = upgrade.title
        view.findViewById<TextView>(R.id.upgrade_content).text = upgrade.content
        view.findViewById<Button>(R.id.upgrade_button).setOnClickListener {
            // Without a URL, the button does nothing.
            upgrade.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        view.findViewById<View>(R.id.upgrade_close).apply {
            // The close button shows only when allowClose is true. Closing hides the notice for
            // this view only, and a new view loads it again.
            visibility = if (upgrade.allowClose == true) View.VISIBLE else View.GONE
            setOnClickListener { notice.visibility = View.GONE }
        }
        notice.visibility = View.VISIBLE
    }

    /**
     * Visibility is switched on the inner content view, not on the fragment.
     */
    override fun show() {
        screen.visibility = View.VISIBLE
    }

    override fun hide() {
        screen.visibility = View.GONE
    }

    override fun isCurrentScreenVisible() = screen.visibility == View.VISIBLE

    companion object {
        const val DAYS_PER_PAGE = 30
    }
}
