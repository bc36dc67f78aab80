/*
 * Fills the screen's marketplace banner table from a ticket description response, one banner per
 * typed widget. The widget type picks the click action: none for external links,
 * openInternalScreen for internal links, and a routed handler for web banners. A fail result is
 * ignored, and an error only prints its stack trace.
 */
package cards.baranka.presentation.screens

import android.content.Intent
import cards.baranka.data.callbacks.ICallbackTicketDescription
import cards.baranka.data.dataModels.TicketDescription
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.utils.WidgetsType

class TicketDescriptionCallback (val screen: MoneyTakeScreen) : ICallbackTicketDescription {
    override fun Success(ticketDescription: TicketDescription.Response) {
        // A null banner list counts as empty, so nothing is added.
        for (widget in ticketDescription.banners ?: emptyList()) {
            // Widgets without a type are skipped, and unknown types fall to the empty else branch.
            val type = widget.type ?: continue
            when (type) {
                // External-link banners get a null click action.
                WidgetsType.BANNER_EXTERNAL_LINK -> screen.showBannerWithLink(
                    screen.tableMarketplaceBanner,
                    widget,
                    null
                )

                WidgetsType.BANNER_INTERNAL_LINK -> screen.showBannerWithLink(
                    screen.tableMarketplaceBanner,
                    widget
                ) { screen.openInternalScreen(it) }

                WidgetsType.WEBBANNER -> screen.showBannerWithLink(
                    screen.tableMarketplaceBanner,
                    widget,
                    actionBannerClick = {
                        val analyticsId = widget.analyticsId
                        val internalUrl = widget.internalUrl
                        if (!analyticsId.isNullOrBlank()) {
                            sendAmplitudeBannerClickEvent(analyticsId)
                        }
                        if (internalUrl == true) {
                            screen.context?.let {
                                val intent = Intent(it, ReferalActivity::class.java)
                                intent.putExtra("LOADING_URL", widget.url)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                screen.startActivity(intent)
                            }
                        } else if (screen.isWhatsAppLink(widget.url)) {
                            screen.startIntent(widget.url)
                        } else screen.startFragmentForBanner(widget.url)
                    },
                )

                else -> {}
            }
        }
    }

    override fun fail(error: String) {}

    override fun error(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
