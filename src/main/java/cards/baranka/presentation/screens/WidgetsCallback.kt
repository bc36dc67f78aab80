/*
 * Handles the dashboard widgets reply for StartScreen. Success hands each widget to the screen
 * method for its type, and internal-link banners get a click action that calls openInternalScreen.
 * Every outcome then ends in done, which hides the start progress bar and calls setRefreshing.
 */
package cards.baranka.presentation.screens

import android.view.View

import cards.baranka.data.callbacks.ICallbackWidgets
import cards.baranka.data.dataModels.ApiResponseWidgets
import cards.baranka.presentation.utils.WidgetsType

/**
 * Fills the dashboard from getBStartWidgets: the banner table is cleared, then each widget is shown
 * by its type.
 */
internal class WidgetsCallback(private val screen: StartScreen) : ICallbackWidgets {
    override fun Success(widgets: List<ApiResponseWidgets.Widget>) {
        // While the fragment is not added, the result is dropped without touching any view; done
        // returns early in the same case.
        if (!screen.isAdded) return
        screen.tableMarketplaceBanner.removeAllViews()
        for (widget in widgets) {
            when (widget.type) {
                WidgetsType.WEBBANNER -> screen.showWebBanner(widget)
                WidgetsType.BALANCES -> screen.showBalanceCards(widget)
                WidgetsType.CHECKS -> screen.showLastChecks(widget)
                WidgetsType.BANNER_EXTERNAL_LINK -> screen.showBannerWithLink(screen.tableMarketplaceBanner, widget, null)
                WidgetsType.BANNER_INTERNAL_LINK -> screen.showBannerWithLink(screen.tableMarketplaceBanner, widget) {
                    screen.openInternalScreen(it)
                }
                null -> {}
            }
        }
        done()
    }

    override fun fail(error: String?) {
        done()
    }

    override fun error(throwable: Throwable) {
        done()
    }

    private fun done() {
        if (!screen.isAdded) return
        screen.startProgressBar.visibility = View.GONE
        screen.setRefreshing()
    }
}
