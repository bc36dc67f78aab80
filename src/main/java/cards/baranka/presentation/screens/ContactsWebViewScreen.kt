/*
 * Shows an AppPage in a WebView below a header whose menu button opens MainActivity's navigation
 * drawer. After inflation, onViewCreated finds the views, wires the button and starts loading via
 * getContent. It uses the external-links client from AbstractWebViewScreen and takes the heading
 * from the page's lastTitle. shouldShowError is not overridden here, so the base class's value
 * applies. The visibility overrides expose the root layout, the web view and the progress bar to
 * the base class.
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

class ContactsWebViewScreen : AbstractWebViewScreen() {
    companion object {
        fun instance(appPage: AppPage): ContactsWebViewScreen {
            // Stored in the fragment's arguments, so each ContactsWebViewScreen keeps its own page.
            return ContactsWebViewScreen().apply { setPage(appPage) }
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
        this.initElements(view)
        // This order matters: bindListeners and bindData read lateinit fields that only
        // initElements assigns, and would throw before it runs.
        this.bindListeners()
        this.bindData()
    }

    private fun initElements(parentView: View) {
        currentScreen = parentView.findViewById(R.id.external_link_screen)
        headerMenu = parentView.findViewById(R.id.header_menu)
        headerTitle = parentView.findViewById(R.id.header_title)
        webView = parentView.findViewById(R.id.web_view)
        progressBar = parentView.findViewById<ProgressBar>(R.id.external_link_progress_bar)
    }

    private fun bindListeners() {
        headerMenu.setOnClickListener {
            // activity is a getter-backed property, so the is-check cannot smart cast it and the
            // explicit cast is required. When the fragment is detached, activity is null and the
            // click is ignored.
            if (activity is MainActivity) {
                (activity as MainActivity).openNavDrawer()
            }
        }
    }

    private fun bindData() {
        // The heading uses lastTitle rather than title, and a null page leaves it empty.
        headerTitle.text = appPage?.lastTitle

        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        // The client is set before getContent so that navigation during the load goes through the
        // external-links client.
        webView.webViewClient = buildWebClientForExternalLinks()

        this.getContent(webView)
    }

    override val appPage: AppPage?
        get() = argumentPage()

    /**
     * This reflects the root layout's visibility, not that of the web view or progress bar.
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
