/*
 * Envelope for news: an array of Serializable items, each with a title, a timestamp text and an
 * HTML description. getFormattedDate reformats the timestamp and falls back to the raw text.
 */
package cards.baranka.data.dataModels

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

class ApiResponseNews : ApiResponse() {
    @JvmField
    var response: Array<ResponseNews>? = null

    class ResponseNews : Serializable {
        @JvmField
        var title: String? = null

        /**
         * "yyyy-MM-dd HH:mm:ss"
         */
        @JvmField
        var date: String? = null

        /**
         * HTML
         */
        @JvmField
        var description: String? = null

        /**
         * The date as "dd.MM.yyyy"; text in another form is given as it is.
         */
        fun getFormattedDate(): String = try {
            // Locale.US keeps parsing independent of the device language; a null date becomes
            // empty text, which fails to parse and lands in the catch.
            val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date ?: "")
            SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsed!!)
        } catch (e: Exception) {
            // Any failure returns the stored text unchanged, or an empty string when date is null.
            date ?: ""
        }
    }
}
