/*
 * Shows the user's referral code and conditions and lets the user copy or share the code. onStart
 * asks TaxiApi for referral info for UserInfo.phone and attaches the click listeners. The Success
 * callback fills referralCode and inviteMessage, and the copy and share handlers read these fields
 * later. Until that callback runs, both fields hold empty strings, so a copy or share before then
 * uses empty values.
 */
package cards.baranka.presentation.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackReferralInfo
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.ApiResponseReferralInfo
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.toast

import timber.log.Timber

private const val TAG = "ReferralActivity"

class ReferralActivity : GenericActivityNavBar() {
    /**
     * Set by the Success callback and nullable, so they become null when the response leaves those
     * fields null.
     */
    var referralCode: String? = ""
    var inviteMessage: String? = ""

    override fun getCurrentAppPage(): AppPage = AppPage.REFER_FRIEND

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_referral)
        setNavbarTitle(getTitleFromAppPage(getCurrentAppPage()))
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so each return to the screen requests the info again and replaces
        // the earlier listeners.
        refreshReferralInfo()

        findViewById<TextView>(R.id.buttonReadAll)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (findViewById<ScrollView>(R.id.scrollView) != null) {
                    // ScrollView clamps the offset to its scroll range, so passing the view's
                    // bottom edge as y scrolls to the end when the content is long enough.
                    findViewById<ScrollView>(R.id.scrollView)!!.scrollTo(
                            0, findViewById<ScrollView>(R.id.scrollView)!!.bottom
                    )
                }
            }
        })

        findViewById<Button>(R.id.buttonShareApp)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openShareActivity()
            }
        })

        findViewById<ImageView>(R.id.codeSquareBuffer)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val clipboard: ClipboardManager =
                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the code as plain text with an empty label, then shows a toast that
                // repeats the copied code.
                val clip: ClipData = ClipData.newPlainText("", referralCode)
                clipboard.setPrimaryClip(clip)
                this@ReferralActivity.toast("Номер $referralCode скопирован")
            }
        })
    }

    private fun refreshReferralInfo() {
        TaxiApi.getReferralInfo(UserInfo.phone, object : ICallbackReferralInfo {
            override fun Success(referralInfo: ApiResponseReferralInfo.ReferralInfo) {
                inviteMessage = referralInfo.text
                referralCode = referralInfo.code
                findViewById<TextView>(R.id.code).text = referralCode

                // orEmpty turns null conditions into an empty string, so the label is cleared.
                val conditions: String = referralInfo.conditions.orEmpty()
                // From API 24, fromHtml takes a mode flag; older versions only have the
                // one-argument form used below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    findViewById<TextView>(R.id.conditionsLabel).text = Html.fromHtml(conditions, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    findViewById<TextView>(R.id.conditionsLabel).text = Html.fromHtml(conditions)
                }
            }

            override fun error(throwable: Throwable) {
            }

            override fun fail(error: String) {
            }
        })
    }

    private fun openShareActivity() {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"

            val page: ApiResponseGetAppPages.Page? =
                UserInfo.appPages?.pages?.firstOrNull { it.type == getCurrentAppPage().type }
            val addr = page?.data?.referUrl
            // With inviteMessage "Join" and referralCode "AB12" this gives
            // "Join&referrer=AB12&utm_source=social" followed by two newlines.
            val shareMessage: String =
                "$inviteMessage&referrer=$referralCode&utm_source=social\n\n"
            Timber.tag(TAG).e(" shareMessage $shareMessage")

            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            // createChooser shows the system app picker on every share instead of reusing a
            // default app.
            startActivity(Intent.createChooser(sendIntent, "choose one"))
        } catch (e: Exception) {
        }
    }
}
