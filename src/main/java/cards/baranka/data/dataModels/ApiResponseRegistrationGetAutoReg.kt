/*
 * Holds the auto-registration reply; autoRegResult stays an untyped Gson JsonElement, while
 * autoReg and comment are declared non-null.
 */
package cards.baranka.data.dataModels

import com.google.gson.JsonElement

class ApiResponseRegistrationGetAutoReg : ApiResponse(){
    var response : Response? = null

    data class Response(

            val autoReg: String,
            val autoRegResult: JsonElement?,
            val comment: String

    )
}
