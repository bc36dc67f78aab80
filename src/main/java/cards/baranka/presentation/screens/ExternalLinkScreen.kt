/*
 * Shows a page in a WebView under a header, taking the page from the screen's own arguments. When
 * the view is created, the views are looked up first, then the header button is wired, then the
 * title and WebView are set up before the WebView goes to getContent. The overridden visibility
 * hooks let the inherited loading logic switch between the WebView and the progress bar.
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

class ExternalLinkScreen : AbstractWebViewScreen() {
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
    // The order matters: the later steps read the lateinit fields, and using them before this call
    // throws UninitializedPropertyAccessException.
    initElements(view)
    bindListeners()
    bindData()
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
      // Only a MainActivity host reacts, so a click with any other host or with no activity does
      // nothing.
      when (val activity = activity) { is MainActivity -> activity.openNavDrawer() }
    }
  }

  private fun bindData() {
    // With no page, the title is set to null and shows as empty.
    headerTitle.text = appPage?.lastTitle
    webView.settings.javaScriptEnabled = true
    webView.settings.defaultTextEncodingName = "utf-8"
    // The client is set before getContent so that loads it starts go through that client.
    webView.webViewClient = buildWebClientForInternalLinks()
    getContent(webView)
  }

  override fun setVebViewVisibility(visibility: Int) {
    webView.visibility = visibility
  }

  override fun setProgressBarVisibility(visibility: Int) {
    progressBar.visibility = visibility
  }

  override fun isCurrentScreenVisible() = currentScreen.visibility == View.VISIBLE

  override val appPage: AppPage?
    get() = argumentPage()

  companion object {
    /**
     * The page lives in the screen's arguments, so each instance reads its own.
     */
    fun instance(appPage: AppPage): ExternalLinkScreen {
      return ExternalLinkScreen().apply { setPage(appPage) }
    }

  }
}
