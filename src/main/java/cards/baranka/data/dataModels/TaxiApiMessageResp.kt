/*
 * Gson model reading a single message string from the JSON key message.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class TaxiApiMessageResp (
    @SerializedName("message")
    val message : String
)
