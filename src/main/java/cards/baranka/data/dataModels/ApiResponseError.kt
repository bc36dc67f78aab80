/*
 * Maps a JSON error body through Gson's SerializedName, so the key error_type fills errorType.
 * result and error are declared non-null, while errorType and response default to null.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class ApiResponseError(
        @SerializedName("result")
        val result: Boolean,
        @SerializedName("error")
        val error: String,
        @SerializedName("error_type")
        val errorType: String? = null,
        @SerializedName("response")
        val response: String? = null
)
