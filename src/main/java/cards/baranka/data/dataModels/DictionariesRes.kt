/*
 * Wraps a list of dictionaries that Gson reads from the data field.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class DictionariesRes(
    @SerializedName("data")
    val data: List<DictionaryRes>
)
