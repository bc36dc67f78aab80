/*
 * Shows an AppPage in a WebView below a header with a title and a menu button that opens
 * MainActivity's navigation drawer. onCreateView inflates the layout. onViewCreated then finds the
 * views, wires the menu click and starts loading through getContent from AbstractWebViewScreen,
 * using its internal-links web client. appPage is fetched from argumentPage() on every access, and
 * the visibility overrides expose the root layout, the web view and the progress bar to the base
 * class.
 */
package cards.baranka.presentation.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.local.AppPage
import cards.baranka.presentation.activities.MainActivity

class BrandWebViewScreen : AbstractWebViewScreen() {
    companion object {
        fun instance(appPage: AppPage): BrandWebViewScreen {
            // The page goes into the screen's arguments, so each instance keeps its own.
            return BrandWebViewScreen().apply { setPage(appPage) }
        }
    }

    private lateinit var currentScreen: RelativeLayout
    private lateinit var headerMenu: ImageButton
    private lateinit var headerTitle: TextView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.external_link_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initElements must run first, because the next two steps read lateinit view fields that
        // would throw UninitializedPropertyAccessException before they are assigned.
        this.initElements(view)
        this.bindListeners()
        this.bindData()
    }

    private fun initElements(parentView: View) {
        currentScreen = parentView.findViewById(R.id.external_link_screen)
        headerMenu = parentView.findViewById(R.id.header_menu)
        headerTitle = parentView.findViewById(R.id.header_title)
        webView = parentView.findViewById(R.id.web_view)
        progressBar = parentView.findViewById(R.id.external_link_progress_bar)
    }

    private fun bindListeners() {
        headerMenu.setOnClickListener {
            // Copying the fragment's activity property into a local lets the is-check smart cast
            // it to MainActivity. A click after the fragment detaches sees null and does nothing.
            val activity = activity

            if (activity is MainActivity) {
                activity.openNavDrawer()
            }
        }
    }

    private fun bindData() {
        // A null page leaves the header empty, since TextView treats null text as empty.
        headerTitle.text = appPage?.title

        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        // The client is set before getContent so that the load it starts is handled by the
        // internal-links client.
        webView.webViewClient = buildWebClientForInternalLinks()

        getContent(webView)
    }

    /**
     * This screen switches off the base class's error display.
     */
    override val shouldShowError = false
    override val appPage: AppPage?
        get() = argumentPage()

    /**
     * This checks the root layout, not the web view, whose visibility is set separately through
     * setVebViewVisibility.
     */
    override fun isCurrentScreenVisible() =
            currentScreen.visibility == View.VISIBLE

    override fun setVebViewVisibility(visibility: Int) {
        webView.visibility = visibility
    }

    override fun setProgressBarVisibility(visibility: Int) {
        progressBar.visibility = visibility
    }
}
