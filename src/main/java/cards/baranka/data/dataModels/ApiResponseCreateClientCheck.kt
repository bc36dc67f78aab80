/*
 * Extends ApiResponse with one nullable ClientCheck holding an id, a creation date and a url.
 */
package cards.baranka.data.dataModels

class ApiResponseCreateClientCheck : ApiResponse() {
    var response: ClientCheck? = null

    data class ClientCheck (
            var id: String?,
            var creationDate: String?,
            var url: String?
    )
}
