package cards.baranka.presentation.screens

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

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
}
