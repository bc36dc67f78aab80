/*
 * Holds a result flag, an error string, an optional error type read from JSON key error_type, and
 * an optional response carrying a nullable needSmsVerification number.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class UserRegister(
    val error: String,
    val response: Response?,
    val result: Boolean,
    @SerializedName("error_type") val errorType: String?
) {
    data class Response(
        val needSmsVerification: Int?
    )
}
