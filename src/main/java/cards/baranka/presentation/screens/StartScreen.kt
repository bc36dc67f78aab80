/*
 * Builds the start dashboard: it asks for widgets from TaxiApi, with device coordinates when
 * location is available and permitted. WidgetsCallback and ViewStateObserver receive this screen,
 * and its internal show and visibility methods render a web banner, horizontally snapping balance
 * cards and recent online checks. The top-level helpers inflate marketplace banners and log
 * Amplitude shown and click events for both banner kinds. Card selection is held by MainActivity
 * through setSelectedCardId, and UserInfo.clientCards keeps the last card list. Views are bound in
 * onViewCreated, so the render methods depend on it having run; widgets are fetched again on every
 * resume and on pull-to-refresh.
 */
package cards.baranka.presentation.screens

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.JumpApplication
import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackGetClientCheck
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseGetClientCheck
import cards.baranka.data.dataModels.ApiResponseWidgets
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.extensions.visible
import cards.baranka.framework.arch.handleError
import cards.baranka.framework.arch.logToCrashlytics
import cards.baranka.framework.extensions.toast
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.adapters.BalanceCardAdapter
import cards.baranka.presentation.custom_views.CustomSwipeRefreshView
import cards.baranka.presentation.custom_views.viewpagerdotsindicator.SpringDotsIndicator
import cards.baranka.presentation.custom_views.viewpagerdotsindicator.attachToRecyclerView
import cards.baranka.presentation.screens.main.MainViewModel
import cards.baranka.presentation.utils.AppState
import cards.baranka.presentation.utils.getCurrency

import com.amplitude.api.Amplitude
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.PermissionException
import com.github.florent37.runtimepermission.kotlin.coroutines.experimental.askPermission
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView

import io.nlopez.smartlocation.SmartLocation

import org.json.JSONObject

import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Marketplace banners and the web banner log these same two events, told apart only by the id
 * stored under this key.
 */
const val BANNER_CLICK_EVENT = "MP_some_banner_pressed"
const val BANNER_SHOWN_EVENT = "MP_some_banner_showed"
const val BANNER_EVENT_KEY = "banner_id"

/**
 * Inflates one marketplace banner row, sizes and loads its image, logs a shown event and appends
 * the row to the table. A click logs a click event when there is an analytics id, then opens
 * widget.url through actionBannerClick if given, or else through an ACTION_VIEW intent. A null URL
 * is only logged to Crashlytics, and without a context nothing is added.
 */
fun Screen.showBannerWithLink(
    tableMarketplaceBanner: TableLayout,
    widget: ApiResponseWidgets.Widget,
    actionBannerClick: ((link: String) -> Unit)?
) {
    // context is null while the fragment is detached; then no row is inflated or added.
    context?.let { context ->

        val externalLinkBanner = LayoutInflater.from(context)
            .inflate(
                R.layout.item_external_link_banner,
                tableMarketplaceBanner,
                false
            )

        // The row is inflated with attachToRoot false, so it joins the table only through the
        // addView below, after its click listener is set.
        val banner =
            externalLinkBanner.findViewById<RoundedImageView>(R.id.externalLinkBanner)

        adjustBanner(
            banner,
            widget,
            tableMarketplaceBanner
        )

        // let on a nullable value runs for null too, so the shown call, the listener and addView
        // happen for every widget; blank ids are filtered inside sendAmplitudeBannerShownEvent.
        widget.analyticsId.let { analyticsId ->
            sendAmplitudeBannerShownEvent(analyticsId)

            externalLinkBanner.setOnClickListener {
                if (!analyticsId.isNullOrBlank()) {
                    sendAmplitudeBannerClickEvent(analyticsId)
                }
                // invoke returns Unit when a callback exists, so the elvis falls through to the
                // ACTION_VIEW intent only when actionBannerClick is null.
                when (val link = widget.url) {
                    null -> logToCrashlytics(
                        Log.ERROR,
                        TAG,
                        "URL is null for widget $widget"
                    )
                    else -> actionBannerClick?.invoke(link) ?: startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(link)
                        )
                    )
                }
            }

            tableMarketplaceBanner.addView(externalLinkBanner)
        }

    }
}

private const val TAG = "START_SCREEN"

/**
 * Margin in dp taken off each side of the screen width when banners are sized.
 */
private const val WIDGET_MARGIN_IN_DP = 18

/**
 * Sizes the banner as a square as wide as the screen minus the margin on both sides, e.g. 360 dp
 * wide gives dpToPx(360) - dpToPx(18) - dpToPx(18) pixels per side, each term truncated
 * separately. It makes the container visible and loads widget.content with Glide; null or empty
 * content leaves the image unset but the container shown.
 */
@Suppress("DEPRECATION")
private fun Screen.adjustBanner(
    banner: RoundedImageView,
    widget: ApiResponseWidgets.Widget,
    bannerContainerView: View
) {
    val screenWidthDp = resources.configuration.screenWidthDp
    val screenWidthPx = dpToPx(screenWidthDp).toInt()
    val marginPx = dpToPx(WIDGET_MARGIN_IN_DP).toInt()

    val widthPx = screenWidthPx - marginPx - marginPx
    // Height equals width, so the image is fitted into a square box; centerInside keeps its aspect
    // ratio and only scales it down.
    val heightPx = widthPx

    bannerContainerView.visible(true)

    widget.content?.let { content ->
        if (content.isNotEmpty()) {
            // DiskCacheStrategy.ALL lets Glide keep both the source and the resized image on disk,
            // so later refreshes can reuse them.
            val requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            Glide.with(banner)
                .load(content)
                .apply(requestOptions)
                .override(widthPx, heightPx)
                .centerInside()
                .into(banner)
        }
    }
}

/**
 * Logs without checking the id; callers skip this when the analytics id is null or blank.
 */
fun sendAmplitudeBannerClickEvent(param: String) {
    Amplitude.getInstance()
        .logEvent(
            BANNER_CLICK_EVENT,
            JSONObject().apply {
                put(BANNER_EVENT_KEY, param)
            }
        )
}

/**
 * Null or blank ids log nothing, so banners without an analytics id stay out of the shown events.
 */
fun sendAmplitudeBannerShownEvent(analyticsId: String?) {
    if (!analyticsId.isNullOrBlank()) {
        Amplitude.getInstance()
            .logEvent(
                BANNER_SHOWN_EVENT,
                JSONObject().apply {
                    put(BANNER_EVENT_KEY, analyticsId)
                }
            )
    }
}

/**
 * Shown and hidden by switching its scroll view's visibility; setParams has to run before
 * onViewCreated for openScreen to be seen there.
 */
class StartScreen() : Screen()
{
    private var linearLayoutManager: LinearLayoutManager ? = null
    /**
     * Only read: nothing in this class assigns it, so createCards scrolls to position 0.
     */
    private var curCardIdx = 0 //индекс карты, на которую прокручиваем список
    lateinit var startProgressBar : FrameLayout
    private lateinit var startScreenButtonMenuMain : ImageButton
    private lateinit var webBanner : RoundedImageView
    private lateinit var arrowToSwitch : AppCompatImageView
    lateinit var tableMarketplaceBanner : TableLayout
    private lateinit var showHistoryText : TextView
    private lateinit var getAllChecksText : TextView
    private lateinit var textNoChecks : TextView
    private lateinit var checksButtonsContainer : RelativeLayout
    private lateinit var checksLinearLayout : LinearLayout
    private lateinit var buttonGetCheck : Button
    private lateinit var scrollCardsButtonsContainer : ViewGroup
    private lateinit var rvCards : RecyclerView
    private lateinit var dotIndicator : SpringDotsIndicator
    /**
     * The adapter passes a card id; the card is updated through the view model and every balance
     * is fetched again.
     */
    private val balanceCardAdapter = BalanceCardAdapter {
        refreshAndUpdateCards(it)
    }
    /**
     * Kept in a field so createCards can remove it before adding it, which stops the decoration
     * stacking each time cards are rendered.
     */
    private val itemDecoration = CardsItemDecoration()
    private var navName: TextView? = null
    private var navId: TextView? = null
    private var navMenu: Menu? = null
    private lateinit var startScreenRefreshLayout : CustomSwipeRefreshView
    private lateinit var screen : ScrollView
    private var mainViewModel : MainViewModel? = null
    /**
     * "startWork" opens the starter URL in ReferalActivity once.
     */
    private var openScreen: String? = null // экран, который нужно открыть при старте

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_start, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webBanner = view.findViewById(R.id.webBanner)
        startScreenRefreshLayout = view.findViewById(R.id.startScreenRefreshLayout)
        rvCards = view.findViewById(R.id.rv_cards)
        startScreenButtonMenuMain = view.findViewById(R.id.startScreenButtonMenuMain)
        startProgressBar = view.findViewById(R.id.startProgressBar)
        arrowToSwitch = view.findViewById(R.id.arrowToSwitch)
        tableMarketplaceBanner = view.findViewById(R.id.tableMarketplaceBanner)
        showHistoryText = view.findViewById(R.id.showHistoryText)
        dotIndicator = view.findViewById(R.id.dot_indicator)
        getAllChecksText = view.findViewById(R.id.getAllChecksText)
        textNoChecks = view.findViewById(R.id.textNoChecks)
        checksButtonsContainer = view.findViewById(R.id.checksButtonsContainer)
        checksLinearLayout = view.findViewById(R.id.checksLinearLayout)
        buttonGetCheck = view.findViewById(R.id.buttonGetCheck)
        scrollCardsButtonsContainer = view.findViewById(R.id.scrollCardsButtonsContainer)
        screen = view.findViewById(R.id.startScreenScroll)
        // Selects the first cached card, or an empty id when none is cached, before any widget
        // response arrives.
        setCurrentCardId(UserInfo.clientCards?.firstOrNull()?.id ?: "")

        // Amplitude is initialized with foreground tracking and verbose logging each time the view
        // is created.
        Amplitude.getInstance()
            .initialize(context, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(activity?.application).setLogLevel(Log.VERBOSE)

        // Pull-to-refresh only requests widgets again; setRefreshing is what clears the spinner.
        startScreenRefreshLayout.setOnRefreshListener {
            getWidgetsByLocation()
        }
        // Koin resolves the view model in the activity's scope, so this screen shares
        // MainViewModel with the activity, and its channel is observed with the activity as
        // lifecycle owner.
        val viewModel: MainViewModel by (activity as FragmentActivity).viewModel()
        mainViewModel = viewModel
        viewModel.channel.observe(activity as LifecycleOwner, ViewStateObserver(this))
        askLocationPermission()
        // The flag is set before the launch, so the starter page opens at most once while UserInfo
        // keeps it.
        if (openScreen == "startWork" && !UserInfo.isStarterUrlShown) {
            UserInfo.isStarterUrlShown = true
            val intentToRef = Intent(activity, ReferalActivity::class.java)
            intentToRef.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intentToRef.putExtra("LOADING_URL", UserInfo.clientInfo!!.startUrl)
            activity?.startActivity(intentToRef)
        }
    }

    override fun onStart() {
        super.onStart()
        // Set on every start; a new listener replaces the old one.
        startScreenButtonMenuMain.setOnClickListener {
            (activity as? MainActivity)?.openNavDrawer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Records the start state, then fetches widgets on every resume; invalidateItemDecorations
        // makes the list recompute the card offsets.
        GlobalData.lastAppState = AppState.Start
        getWidgetsByLocation()
        rvCards.invalidateItemDecorations()

    }

    /**
     * Stores the drawer views and the screen to open; navName, navId and navMenu are only stored
     * here.
     */
    fun setParams(
        navName: TextView,
        navId: TextView,
        navMenu: Menu,
        openScreen: String?
    ) {
        this.navName = navName
        this.navId = navId
        this.navMenu = navMenu
        this.openScreen = openScreen
    }
    /**
     * The widgets are asked for with the location once it is allowed; location switched off gets
     * the settings dialog.
     */
    private fun askLocationPermission() {
        val activity = activity ?: return
        // askPermission suspends until the user answers and throws PermissionException on denial;
        // the result goes to GlobalData.havePermissionLocation, which getWidgetsByLocation reads.
        // When permission is granted but location services are off, the dialog is shown with empty
        // callbacks.
        scope.launch {
            try {
                activity.askPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                GlobalData.havePermissionLocation = true
                if (!SmartLocation.with(activity).location().state().locationServicesEnabled()) {
                    showRequireLocationDialog({}, {})
                }
            } catch (e: PermissionException) {
                GlobalData.havePermissionLocation = false
            }
        }
    }

    /**
     * Asks without coordinates, sending 0.0 for both, unless GPS and network providers are both
     * available and permission was granted; otherwise one location fix is requested and the widget
     * request waits for its callback.
     */
    private fun getWidgetsByLocation() {
        SmartLocation.with(requireContext()).location().run {
            if (!state().isGpsAvailable || !state().isNetworkAvailable || !GlobalData.havePermissionLocation) {
                // Запрашиваем виджеты без координат
                getWidgets(lat = 0.0, lng = 0.0)
            } else {
                // Получаем координаты и запрашиваем с ними
                oneFix().start { locNew ->
                    getWidgets(locNew.latitude, locNew.longitude)
                }
            }
        }
    }
    /**
     * The response goes to WidgetsCallback, which is handed this screen.
     */
    private fun getWidgets(lat: Double, lng: Double) {
        TaxiApi.getBStartWidgets(
            UserInfo.phone,
            UserInfo.customerId,
            lat,
            lng,
            WidgetsCallback(this)
        )
    }
    /**
     * show, hide and isCurrentScreenVisible all work on the scroll view alone.
     */
    override fun show() {
        screen.visibility = View.VISIBLE
    }

    override fun hide() {
        screen.visibility = View.GONE
    }

    override fun isCurrentScreenVisible() = screen.visibility == View.VISIBLE

    /**
     * Returns while detached, since resources needs a context. The banner is sized like
     * adjustBanner's square and loaded only when content is non-empty. A click logs its event when
     * the id is not blank and then opens internal URLs in ReferalActivity with CLEAR_TOP, wa.me
     * links through an external intent and any other link in MainActivity's Webbanner state.
     */
    internal fun showWebBanner(widget: ApiResponseWidgets.Widget) {
        if (context == null) return
        setVisibilityToWebBannerItems(true)
        val bannerSize = (dpToPx(resources.configuration.screenWidthDp).toInt() - dpToPx(WIDGET_MARGIN_IN_DP).toInt() - dpToPx(WIDGET_MARGIN_IN_DP).toInt())
        val widgetImage = webBanner // картинка баннера
        // Проверяем наличие контента на баннере, затем отображаем его в виджете
        if (!widget.content.isNullOrEmpty()) {
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            Glide.with(widgetImage)
                .load(widget.content)
                .apply(options)
                .centerInside()
                .override(bannerSize, bannerSize)
                .into(widgetImage)
        }
        val internalUrl = widget.internalUrl
        val clickName = widget.analyticsId

        // Logged each time the banner is rendered, which happens on every resume and refresh.
        sendAmplitudeBannerShownEvent(clickName)

        // Each call replaces the listener, so the click always uses the latest widget.
        webBanner.setOnClickListener {
            if( !clickName.isNullOrBlank()){
                sendAmplitudeBannerClickEvent(clickName)
            }
            // internalUrl is a nullable Boolean; null counts like false.
            if (internalUrl == true) {
                // открываем внутреннюю ссылку
                context?.let {
                    val intent = Intent(it, ReferalActivity::class.java)
                    intent.putExtra("LOADING_URL", widget.url)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            } else {
                // ссылку на WhatsApp открываем в стороннем приложении, остальные во фрагменте
                if(isWhatsAppLink(widget.url)){
                    startIntent(widget.url)
                } else {
                    startFragmentForBanner(widget.url)
                }
            }
        }
    }
    /**
     * проверяет является ли ссылка ссылкой на whatsaap
     * @param pageUrl ссылка
     * @return true если ссылка является ссылкой на whatsaap false во всех остальных случаях
     */
    private fun isWhatsAppLink(pageUrl: String? ): Boolean{
        return pageUrl?.contains("wa.me") == true
    }

    /**
     * открывает ссылку в стороннем приложении или браузере
     * @param pageUrl ссылка
     */
    private fun startIntent(pageUrl: String?){
        // Surrounding whitespace is trimmed before parsing, and ACTION_VIEW leaves the choice of
        // app to the system.
        val uriUrl: Uri = Uri.parse(pageUrl?.trim())
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
        startActivity(launchBrowser)
    }

    /**
     * открываем web фрагмент в нашем приложении
     */
    private fun startFragmentForBanner(pageUrl: String?){
        (activity as MainActivity).setFragment(AppState.Webbanner, pageUrl)
    }

    /**
     * Only the banner image is toggled; its click listener stays attached.
     */
    internal fun setVisibilityToWebBannerItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        webBanner.visibility = visibility
    }
    // Карты с балансом
    internal fun showBalanceCards(widget: ApiResponseWidgets.Widget) {
        // The history text switches MainActivity to the Main state.
        setVisibilityToBalanceCardsItems(true)
        showHistoryText.setOnClickListener {
            (activity as MainActivity).setFragment(AppState.Main)
        }
        createCards(widget)
    }
    /**
     * Hides the card list together with its buttons and indicator container.
     */
    internal fun setVisibilityToBalanceCardsItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        rvCards.visibility = visibility
        scrollCardsButtonsContainer.visibility = visibility
    }
    /**
     * Turns each driver card into a CardInfo with a Gson round trip, serializing it and parsing
     * the JSON back, so fields with matching JSON names carry over. A null bDriverCards returns
     * early and leaves UserInfo.clientCards untouched. The list is then stored, the first card
     * selected if none is, and the pager, dots and scroll listener are attached.
     */
    private fun createCards(widget: ApiResponseWidgets.Widget) {
        val listDriverCards = widget.bDriverCards
        if (listDriverCards == null) return
        val listClientCards = mutableListOf<ApiResponseClientCards.CardInfo>()
        try {
            val gsonHelper = Gson()
            for (item in listDriverCards) {
                val result = gsonHelper.toJson(item)
                val clientCard = gsonHelper.fromJson(result, ApiResponseClientCards.CardInfo::class.java)
                listClientCards.add(clientCard)
            }
        } catch (ex: Throwable) {
            ex.handleError()
        }
        // The cards shown are the ones top-up offers as source balances.
        UserInfo.clientCards = listClientCards
        // Until the cards are swiped, the first card is the selection.
        selectFirstCardIfNone(listClientCards)
        // A new layout manager is built on each render; the PagerSnapHelper settles the list on
        // one card at a time.
        val snapHelper = PagerSnapHelper()
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvCards.layoutManager = linearLayoutManager
        // Remove-then-add keeps exactly one instance of the decoration.
        rvCards.removeItemDecoration(itemDecoration)
        rvCards.addItemDecoration(itemDecoration)
        // The commit callback runs once the diff is applied and selects the first fully visible
        // card; NO_POSITION (-1), when no card is fully visible, keeps the current selection.
        balanceCardAdapter.submitList(listClientCards) {
            linearLayoutManager?.findFirstCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }?.let {
                val item = balanceCardAdapter.findItem(it)
                setCurrentCardId(item.id ?: "")
            }
        }
        rvCards.adapter = balanceCardAdapter

        /** SnapHelper сам управляет onFlingListener,
         * поэтому перед подключением сбрасываем его*/
        rvCards.onFlingListener = null
        snapHelper.attachToRecyclerView(rvCards)
        // The dots follow the snap helper's position, so they track whole-card pages.
        dotIndicator.attachToRecyclerView(rvCards, snapHelper)
        // Прокручиваем на нужный индекс, либо в начало
        linearLayoutManager?.scrollToPosition(curCardIdx)
        // END SnapHelper

        // после остановки прокрутки выбираем текущую карту как выбранную
        rvCards.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only the idle state updates the selection, so cards passed during a drag or fling
            // are not selected.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    linearLayoutManager?.findFirstCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }?.let {
                        val item = balanceCardAdapter.findItem(it)
                        setCurrentCardId(item.id ?: "")
                    }
                }
            }
        })
    }
    /**
     * The selection lives in MainActivity; with any other context the call does nothing.
     */
    private fun setCurrentCardId(cardId: String) {
        (context as? MainActivity)?.setSelectedCardId(cardId)
    }

    /**
     * Обновление карты. отправляет на бэк запрос, а когда возвращается ответ
     * добавляет на экран
     *
     * @param cardId Идентификатор карты.
     */
    private fun refreshAndUpdateCards(cardId: String) {
        // The view model updates the one card, then every balance is fetched again.
        mainViewModel?.updateCard(cardId)
        refreshBalance()
    }
    /**
     * On success the cards are stored in UserInfo and resubmitted; fail and error do nothing, so
     * the adapter's loading state is cleared only on success.
     */
    internal fun refreshBalance() {
        TaxiApi.getBDriverBalances(
            UserInfo.phone,
            object : ICallbackClientCards {
                override fun Success(response: List<ApiResponseClientCards.CardInfo>) {
                    UserInfo.clientCards = response
                    UserInfo.clientCards?.let {
                        updateCards(it)
                    }
                }

                override fun fail(error: String) {
                }

                override fun error(throwable: Throwable) {
                }
            })
    }
    /**
     * Acts only when MainActivity's selected id is an empty string; a detached screen changes
     * nothing, and an empty list selects "".
     */
    private fun selectFirstCardIfNone(clientCards: List<ApiResponseClientCards.CardInfo>) {
        if ((activity as? MainActivity)?.selectedCardId?.isEmpty() == true) {
            setCurrentCardId(clientCards.firstOrNull()?.id ?: "")
        }
    }
    /**
     * Loading is stopped before the new list is submitted.
     */
    private fun updateCards(clientCards: List<ApiResponseClientCards.CardInfo>) {
        selectFirstCardIfNone(clientCards)
        balanceCardAdapter.stopLoading()
        balanceCardAdapter.submitList(clientCards)
    }
    // Онлайн чеки
    internal fun showLastChecks(widget: ApiResponseWidgets.Widget) {
        setVisibilityToLastChecksItems(true)

        val checks = widget.bChecks
        if (checks.isNullOrEmpty()) {
            textNoChecks.visibility = View.VISIBLE
        } else {
            textNoChecks.visibility = View.GONE
            createChecks(widget)
        }
        getAllChecksText.setOnClickListener {
            context?.let {
                val intent = Intent(it, OnlineCashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                // The fragment type travels as an enum ordinal, so reordering FragmentType changes
                // which screen opens.
                intent.putExtra("startFragment", OnlineCashActivity.FragmentType.CHECK_LIST.ordinal)
                startActivity(intent)
            }

        }
        buttonGetCheck.setOnClickListener {
            context?.let {
                val intent = Intent(it, OnlineCashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.putExtra("startFragment", OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN.ordinal)
                startActivity(intent)
            }

        }
    }
    private fun setVisibilityToLastChecksItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        checksButtonsContainer.visibility = visibility
        checksLinearLayout.visibility = visibility
        buttonGetCheck.visibility = visibility
    }
    private fun createChecks(widget: ApiResponseWidgets.Widget)  {
        // removeAllViewsInLayout skips the layout request; the addView calls below trigger one.
        checksLinearLayout.removeAllViewsInLayout()
        val checks = widget.bChecks?:return

        for (item in checks) {
            // One row per check, inflated from the application context.
            val v = (LayoutInflater.from(JumpApplication.applicationContext)).inflate(R.layout.item_client_check_dashboard, checksLinearLayout, false)
            val tvDate = v.findViewById<TextView>(R.id.checkDate)
            val tvSum = v.findViewById<TextView>(R.id.checkAmount)
            val tvAggregator = v.findViewById<TextView>(R.id.checkAggregator)
            val tvId = v.findViewById<TextView>(R.id.checkId)
            val tvState = v.findViewById<TextView>(R.id.checkState)

            tvDate?.text = item.date
            // Amount 1500.0 prints as "1500" and 1500.5 stays "1500.5", followed by a space and
            // getCurrency().
            tvSum?.text = String.format("%s ${getCurrency()}", item.amount.toString().removeSuffix(".0"))
            tvAggregator?.text = item.aggregator
            tvId?.text = String.format("# %s", item.id)
            tvState?.text = item.state
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // stops the rows after this one.
            tvState?.setTextColor(Color.parseColor(item.stateColor))

            checksLinearLayout.addView(v)
            // A row click fetches that check by id and opens its QR screen.
            v.setOnClickListener { getCheckByIdAndStartCheckQRScreen(item.id, item.date) }
        }
    }
    /**
     * A null or empty id does nothing. On success a non-empty URL opens the CHECK_QR screen with
     * id, date and URL, recording START_SCREEN as lastFragment; an empty URL, fail and error each
     * show a toast.
     */
    private fun getCheckByIdAndStartCheckQRScreen(checkId: String?, checkDate: String?) {
        if (checkId.isNullOrEmpty()) return
        TaxiApi.getBClientCheck(UserInfo.phone, UserInfo.customerId, checkId, object : ICallbackGetClientCheck {
            override fun Success(response: ApiResponseGetClientCheck.ClientCheck) {
                val checkUrl = response.url
                if (!checkUrl.isNullOrEmpty()) {
                    val intent = Intent(activity, OnlineCashActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("startFragment", OnlineCashActivity.FragmentType.CHECK_QR.ordinal)
                    intent.putExtra("id", checkId)
                    intent.putExtra("creationDate", checkDate)
                    intent.putExtra("url", checkUrl)
                    intent.putExtra("lastFragment", OnlineCashActivity.LastScreen.START_SCREEN.ordinal)
                    startActivity(intent)
                } else {
                    activity?.toast("Не удалось загрузить чек")
                }
            }

            override fun fail(error: String) {
                activity?.toast(error)
            }

            override fun error(throwable: Throwable) {
                activity?.toast(throwable.toString())
            }
        })
    }
    // END
    internal fun setRefreshing(){
        // View.post runs the reset on the UI thread, so callers on other threads can use it.
        startScreenRefreshLayout.post { startScreenRefreshLayout.isRefreshing = false }
    }

}
