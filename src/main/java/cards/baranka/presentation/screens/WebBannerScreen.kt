/*
 * Shows a page in a WebView with JavaScript enabled, taking the URL from the fragment arguments
 * that instance writes. onViewCreated finds the views, wires the header button and then loads the
 * page, in that order. The web client comes from AbstractWebViewScreen, and the two visibility
 * overrides map its requests onto this layout's web view and progress bar.
 */
package cards.baranka.presentation.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.webkit.WebView
import androidx.core.os.bundleOf

import cards.baranka.R
import cards.baranka.data.local.AppPage
import cards.baranka.presentation.activities.MainActivity

class WebBannerScreen : AbstractWebViewScreen() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var currentScreen: RelativeLayout
    private lateinit var headerMenu: ImageButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.external_link_screen, container, false)

    /**
     * Views must be found before the listeners and the page load use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initElements(view)
        bindListeners()
        bindData()
    }

    private fun initElements(parentView: View) {
        currentScreen = parentView.findViewById(R.id.external_link_screen)
        headerMenu = parentView.findViewById(R.id.header_menu)
        webView = parentView.findViewById(R.id.web_view)
        progressBar = parentView.findViewById(R.id.external_link_progress_bar)
    }

    private fun bindListeners() {
        headerMenu.setOnClickListener {
            // Only a MainActivity host opens the drawer; under any other activity the click does
            // nothing.
            when (activity) {
                is MainActivity -> {
                    (activity as MainActivity).openNavDrawer()
                }
            }
        }
    }

    private fun bindData() {
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"

        // The base class builds the client that handles internal links.
        webView.webViewClient = buildWebClientForInternalLinks()

        // With no arguments or no URL key, an empty string is passed instead of null.
        webView.loadUrl(arguments?.getString(PAGE_URL) ?: "")

    }

    override fun setVebViewVisibility(visibility: Int) {
        webView.visibility = visibility
    }

    override fun setProgressBarVisibility(visibility: Int) {
        progressBar.visibility = visibility
    }

    override fun isCurrentScreenVisible(): Boolean = currentScreen.visibility == View.VISIBLE

    /**
     * This screen reports AppPage.NONE to the base class.
     */
    override val appPage: AppPage = AppPage.NONE

    companion object {

        /**
         * The URL goes into the screen's arguments under the page URL key, so each screen keeps
         * its own, also when the system recreates it.
         */
        fun instance(pageUrl: String?): WebBannerScreen {
            return WebBannerScreen().apply { arguments = bundleOf(PAGE_URL to pageUrl) }
        }
    }

}
