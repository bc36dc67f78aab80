/*
 * Holds a nullable list of named periods, each with start and end strings.
 */
package cards.baranka.data.dataModels

class ApiResponseReferralPeriods: ApiResponse(){
    var response: List<Period>? = null

    data class Period(
        var name: String?,
        var start: String?,
        var end: String?
    )
}
