/*
 * Envelope whose response wraps one url string; ApiResponseGetContactsUrl reuses the same Url
 * class.
 */
package cards.baranka.data.dataModels

class ApiResponseInfoUrl : ApiResponse() {
    @JvmField
    var response: Url? = null

    class Url(@JvmField val url: String?)
}
