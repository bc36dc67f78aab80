/*
 * Lists the widget kinds. Gson maps each constant from the JSON string given in its SerializedName
 * annotation.
 */
package cards.baranka.presentation.utils

import com.google.gson.annotations.SerializedName

enum class WidgetsType {
    @SerializedName("webbanner")
    WEBBANNER,
    @SerializedName("balances")
    BALANCES,
    @SerializedName("checks")
    CHECKS,
    @SerializedName("banner_external_link")
    BANNER_EXTERNAL_LINK,
    @SerializedName("BANNER_INTERNAL_LINK")
    BANNER_INTERNAL_LINK
}
