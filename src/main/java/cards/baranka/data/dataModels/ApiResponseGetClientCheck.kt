/*
 * Holds a client-check reply: an optional id and url under response.
 */
package cards.baranka.data.dataModels

class ApiResponseGetClientCheck : ApiResponse()  {
    var response: ClientCheck? = null

    data class ClientCheck(
        var id: String?,
        var url: String?
    )

}
