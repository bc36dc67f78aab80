/*
 * Holds one dictionary item with a nullable name and title plus its selection options, mapped by
 * Gson field names.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class DictionaryItemRes(
    @SerializedName("name")
    val name: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("options")
    val options: List<DictionaryItemSelectionOption>
)
