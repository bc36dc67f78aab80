/*
 * Gson-mapped reply listing app pages; each page has display text, an icon, an analytics id and
 * nested link data.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

class ApiResponseGetAppPages : ApiResponse() {
    var response: Pages? = null

    data class Pages(
        var pages: List<Page>?,
    )

    data class Page(
        var type: String?,
        var title: String?,

        @SerializedName("analytics_id")
        var analyticsId: String?,
        var data: Data?,
        var icon: String?
    )

    data class Data(
        var url: String?,
        var referUrl: String?,
        var type: String?,
    )
}
