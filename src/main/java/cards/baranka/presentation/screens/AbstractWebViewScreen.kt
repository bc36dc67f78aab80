package cards.baranka.presentation.screens

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackGetContactsUrl
import cards.baranka.data.local.AppPage
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.toast

/**
 * A menu page shown in a WebView: the page's URL (for CONTACTS the one of getCustomerContacts), a
 * progress bar while it loads.
 */
abstract class AbstractWebViewScreen : Screen() {

    abstract val appPage: AppPage?

    /**
     * Keeps the page's lookup in this screen's arguments, so that each screen shows its own page,
     * also when the system recreates it.
     */
    fun setPage(appPage: AppPage) {
        val data = appPage.data as? AppPage.Data.UrlData
        arguments = bundleOf(PAGE_TYPE to appPage.type, PAGE_ANALYTICS_ID to appPage.analyticsId,
            PAGE_URL to data?.url, PAGE_URL_TYPE to data?.type, PAGE_TITLE to appPage.title)
    }

    /**
     * The page given to setPage, looked up again, so that the shared enum entry holds this
     * screen's data and title while they are read.
     */
    protected fun argumentPage(): AppPage? = arguments?.let { args ->
        val url = args.getString(PAGE_URL)
        AppPage.getAppPageByType(args.getString(PAGE_TYPE), args.getString(PAGE_ANALYTICS_ID),
            url?.let { AppPage.Data.UrlData(it, args.getString(PAGE_URL_TYPE)) }, args.getString(PAGE_TITLE))
    }

    open val shouldShowError = true

    abstract fun setVebViewVisibility(visibility: Int)

    abstract fun setProgressBarVisibility(visibility: Int)

    override fun show() {}

    override fun hide() {}

    private open inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            setProgressBarVisibility(View.VISIBLE)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            setProgressBarVisibility(View.GONE)
            setVebViewVisibility(View.VISIBLE)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) showError()
        }
    }

    /**
     * Links open inside the WebView.
     */
    fun buildWebClientForInternalLinks(): WebViewClient = PageClient()

    /**
     * Links open in the browser or the app that takes them.
     */
    fun buildWebClientForExternalLinks(): WebViewClient = object : PageClient() {
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        }
    }

    fun getContent(webView: WebView) {
        setProgressBarVisibility(View.VISIBLE)
        if (appPage == AppPage.CONTACTS) {
            TaxiApi.getCustomerContacts(object : ICallbackGetContactsUrl {
                override fun success(url: String?) {
                    if (view != null) webView.loadUrl(url ?: "")
                }

                override fun fail(error: String?) = showError()

                override fun error(throwable: Throwable) = showError()
            })
        } else {
            webView.loadUrl((appPage?.data as? AppPage.Data.UrlData)?.url ?: "")
        }
    }

    private fun showError() {
        setProgressBarVisibility(View.GONE)
        if (shouldShowError) context?.toast(getString(R.string.web_page_error))
    }

    companion object {
        private const val PAGE_TYPE = "pageType"
        private const val PAGE_ANALYTICS_ID = "pageAnalyticsId"
        internal const val PAGE_URL = "pageUrl"
        private const val PAGE_URL_TYPE = "pageUrlType"
        private const val PAGE_TITLE = "pageTitle"
    }
}
