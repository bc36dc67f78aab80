/*
 * Holds a result flag, an error string and an optional response whose text may come with banner
 * widgets.
 */
package cards.baranka.data.dataModels

data class TicketDescription(
    val error: String,
    val response: Response?,
    val result: Boolean,
) {
    data class Response(
        val text: String,
        val banners: List<ApiResponseWidgets.Widget>? = null
    )
}
