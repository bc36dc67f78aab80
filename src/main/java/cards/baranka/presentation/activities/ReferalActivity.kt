/*
 * Shows the page at the URL in the LOADING_URL extra in a full-screen WebView. A progress bar is
 * visible from each page start to its finish, the close button finishes the activity, and Back
 * walks the web history before closing.
 */
package cards.baranka.presentation.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import cards.baranka.R

/**
 * Shows the web page of the LOADING_URL extra (the start page, internal banners).
 */
class ReferalActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of the extra; MainActivity puts the client's start URL under it.
         */
        const val LOADING_URL = "LOADING_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referal)
        findViewById<View>(R.id.referal_close).setOnClickListener { finish() }
        val progressBar = findViewById<ProgressBar>(R.id.referal_progress)
        val webView = findViewById<WebView>(R.id.referal_web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        // With no extra an empty string is loaded.
        webView.loadUrl(intent.getStringExtra(LOADING_URL) ?: "")
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.referal_web_view)
        // Back goes back through the WebView's history while it has one, and only then leaves the
        // activity.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
