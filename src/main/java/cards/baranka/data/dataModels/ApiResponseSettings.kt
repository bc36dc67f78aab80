/*
 * Holds a settings response that Gson fills from JSON, nesting currency and upgrade details; every
 * field is nullable, so keys missing from the JSON stay null.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

class ApiResponseSettings : ApiResponse() {
    var response: CurrencyHolder? = null

    data class CurrencyHolder(
        val currency: Currency?,
        val upgrade: ApiUpgrade?
    )

    data class Currency(
        val code: String?,
        val symbol: String?
    )

    data class ApiUpgrade(
        @SerializedName("active")
        val isActive: Boolean?,
        val title: String?,
        val content: String?,
        @SerializedName("allow_close")
        val allowClose: Boolean?,
        val url: String?
    )
}
