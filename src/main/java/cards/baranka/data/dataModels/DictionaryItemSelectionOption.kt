/*
 * One selectable option read from the JSON keys value and title; Kotlin declares both as non-null.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class DictionaryItemSelectionOption(
    @SerializedName("value")
    val value: String,
    @SerializedName("title")
    val title: String
)
