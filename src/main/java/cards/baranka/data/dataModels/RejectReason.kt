/*
 * Gson model reading a single reason string from the JSON key reason.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class RejectReason (
    @SerializedName("reason")
    val reason: String
)
