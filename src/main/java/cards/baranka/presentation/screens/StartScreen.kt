package cards.baranka.presentation.screens

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TableLayout

import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseWidgets
import cards.baranka.extensions.visible
import cards.baranka.framework.arch.logToCrashlytics

import com.amplitude.api.Amplitude
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView

import org.json.JSONObject

const val BANNER_CLICK_EVENT = "MP_some_banner_pressed"
const val BANNER_SHOWN_EVENT = "MP_some_banner_showed"
const val BANNER_EVENT_KEY = "banner_id"

fun Screen.showBannerWithLink(
    tableMarketplaceBanner: TableLayout,
    widget: ApiResponseWidgets.Widget,
    actionBannerClick: ((link: String) -> Unit)?
) {
    // Does nothing when the screen has no context, so no banner is inflated or added.
    context?.let { context ->

        val externalLinkBanner = LayoutInflater.from(context)
            .inflate(
                R.layout.item_external_link_banner,
                tableMarketplaceBanner,
                false
            )

        val banner =
            externalLinkBanner.findViewById<RoundedImageView>(R.id.externalLinkBanner)

        adjustBanner(
            banner,
            widget,
            tableMarketplaceBanner
        )

        // Runs even when analyticsId is null; the shown event filters null or blank ids itself.
        widget.analyticsId.let { analyticsId ->
            sendAmplitudeBannerShownEvent(analyticsId)

            externalLinkBanner.setOnClickListener {
                if (!analyticsId.isNullOrBlank()) {
                    sendAmplitudeBannerClickEvent(analyticsId)
                }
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

            // Each call appends another banner row; earlier rows are never removed.
            tableMarketplaceBanner.addView(externalLinkBanner)
        }

    }
}

private const val TAG = "START_SCREEN"

private const val WIDGET_MARGIN_IN_DP = 18

@Suppress("DEPRECATION")
private fun Screen.adjustBanner(
    banner: RoundedImageView,
    widget: ApiResponseWidgets.Widget,
    bannerContainerView: View
) {
    val screenWidthDp = resources.configuration.screenWidthDp
    val screenWidthPx = dpToPx(screenWidthDp).toInt()
    val marginPx = dpToPx(WIDGET_MARGIN_IN_DP).toInt()

    // The banner is inset by the margin on both sides, e.g. a 1080 px screen with a 54 px margin
    // gives 972 px.
    val widthPx = screenWidthPx - marginPx - marginPx
    // Height equals width, so the target box is square.
    val heightPx = widthPx

    // The container is shown even when content is null or empty and no image is loaded.
    bannerContainerView.visible(true)

    widget.content?.let { content ->
        if (content.isNotEmpty()) {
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
 * Does not check the id itself; callers must skip blank ids.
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
