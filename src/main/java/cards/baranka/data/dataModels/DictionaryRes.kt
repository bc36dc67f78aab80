/*
 * Gson model whose sbp_banks entry stays null when that key is missing.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class DictionaryRes (
    @SerializedName("sbp_banks")      val sbpBanks: DictionaryItemRes?,
)
