/*
 * Envelope listing widgets. Each widget has a WidgetsType, content, a url with an internalUrl flag
 * and an analytics id, and may carry driver cards or checks to show.
 */
package cards.baranka.data.dataModels

import cards.baranka.presentation.utils.WidgetsType

class ApiResponseWidgets : ApiResponse() {
    var response: List<Widget>? = null

    data class Widget(
        val type: WidgetsType? = null,
        val content: String? = null,
        val url: String? = null,
        val internalUrl: Boolean? = null,
        val analyticsId: String? = null,
        val bDriverCards: List<ApiResponseClientCards.CardInfo>? = null,
        val bChecks: List<ClientChecks.Response.Item>? = null
    )
}
