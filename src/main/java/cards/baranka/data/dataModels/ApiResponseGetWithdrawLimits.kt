/*
 * Envelope with withdrawal limits and commission terms. Every value is kept as a string, so
 * callers parse it before doing arithmetic. The nested classes are Serializable, so a Response can
 * be put in a Bundle. response has no JvmField, so Java reaches it through getResponse.
 */
package cards.baranka.data.dataModels

import java.io.Serializable

class ApiResponseGetWithdrawLimits : ApiResponse() {
    var response: Response? = null

    data class Response(
        val limits: Limits? = null,
        val commissions: Commissions? = null
    ) : Serializable

    data class Limits(
        val withdrawDayPayed: String? = null,
        val withdrawDayMax: String? = null,
        val withdrawMin: String? = null,
        val withdrawMax: String? = null,
        val withdrawMinRest: String? = null
    ) : Serializable

    data class Commissions(
        val min: String? = null,
        val percent: String? = null
    ) : Serializable
}
