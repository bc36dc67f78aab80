/*
 * Envelope reusing ApiResponseInfoUrl.Url, so contact and info URLs share one shape.
 */
package cards.baranka.data.dataModels

class ApiResponseGetContactsUrl : ApiResponse() {
    @JvmField
    var response: ApiResponseInfoUrl.Url? = null
}
