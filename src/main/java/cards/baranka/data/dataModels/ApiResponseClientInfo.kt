/*
 * Envelope carrying ClientInfo, which AuthorizeActivity keeps in UserInfo.clientInfo after login.
 */
package cards.baranka.data.dataModels

class ApiResponseClientInfo : ApiResponse() {
    @JvmField
    var response: ClientInfo? = null

    data class ClientInfo(
        val name: String? = null,
        val startUrl: String? = null
    )
}
