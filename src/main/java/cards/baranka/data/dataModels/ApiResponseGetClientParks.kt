/*
 * Envelope whose response is a list of ClientPark entries; JvmField exposes it to Java as a plain
 * field.
 */
package cards.baranka.data.dataModels

class ApiResponseGetClientParks : ApiResponse() {
    @JvmField
    var response: List<ClientPark>? = null
}
