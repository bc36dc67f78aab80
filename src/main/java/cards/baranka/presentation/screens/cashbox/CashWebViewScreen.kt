/*
 * Shows a payment page in a WebView and returns its outcome to the parent fragment manager.
 * getInstance puts the URL in the arguments, and onCreateView builds the WebView and loads that
 * URL. onViewCreated then installs a client that intercepts navigation. When the last path segment
 * is "success", the card and first_secret query values are posted as a fragment result, and in
 * every case the screen removes itself. onCreateView must run before onViewCreated because it sets
 * the webView field.
 */
package cards.baranka.presentation.screens.cashbox

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import cards.baranka.presentation.screens.Screen
import timber.log.Timber

class CashWebViewScreen : Screen() {
    companion object {
        const val PAYMENT_URL = "PAYMENT_URL"

        @Synchronized
        fun getInstance(paymentUrl: String): CashWebViewScreen {
            val screen = CashWebViewScreen()
            // Keeping the URL in arguments lets the framework restore it when it recreates the
            // fragment.
            screen.arguments = bundleOf(Pair(PAYMENT_URL, paymentUrl))
            return screen
        }
    }

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        webView = WebView(requireContext())
        // The !! throws if the screen was built without getInstance, because PAYMENT_URL is then
        // absent.
        webView.loadUrl(arguments?.getString(PAYMENT_URL)!!)

        return webView
    }

    private fun goBack(){
        // The null-safe calls make this do nothing once the fragment is detached from its
        // activity.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    override fun hide() {

    }

    override fun isCurrentScreenVisible(): Boolean {
        return true
    }

    override fun show() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // включение поддержки JavaScript
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the WebView from loading any link the page tries to open, so
            // each intercepted navigation ends the screen.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Timber.e("shouldOverrideUrlLoading url")
                // query parameters carry the card secret, so they stay out of the log
                Timber.e(url?.substringBefore('?'))
                val uri = Uri.parse(url)
                // The action is the last path segment, so "/pay/success?card=1" gives "success". A
                // link without a path, such as tel: or mailto:, gives "".
                val action = (uri.path ?: "").let { path ->
                    path.substring(path.lastIndexOf('/') + 1)
                }

                if(action == "success"){
                    val firstSecret = uri.getQueryParameter("first_secret")
                    val cardNumber = uri.getQueryParameter("card")

                    try {
                        // Listeners for "WEB_VIEW_RESULT_KEY" get both values, and a missing query
                        // parameter arrives as null.
                        parentFragmentManager.setFragmentResult(
                            "WEB_VIEW_RESULT_KEY",
                            bundleOf(Pair("first_secret", firstSecret), Pair("card", cardNumber))
                        )
                    }catch (ex:Exception){
                        Timber.e(ex)
                    }
                }

                // This is reached for every URL, so a navigation other than success closes the
                // screen with no result.
                goBack()


                return true
            }
        }
    }
}
