/*
 * Models a referral history for one period: total bonus, condition progress and per-driver trip
 * and bonus figures, with every value kept as a string.
 */
package cards.baranka.data.dataModels

class ApiResponseReferralHistoryByPeriod: ApiResponse(){
    var response: HistoryByPeriod? = null

    /**
     * Every field is nullable, so callers must handle any value being absent.
     */
    data class HistoryByPeriod(
        var totalBonus: String?,
        var strictConditionMode: String?,
        var conditions: List<Conditions>?,
        var drivers: List<Drivers>?,
        var driverActualDate: String?
    )

    data class Conditions(
        var name: String?,
        var isDone: String?,
        var doneValue: String?,
        var totalValue: String?
    )

    data class Drivers(
        var driverName: String?,
        var driverCreationDate: String?,
        var tripsCount: String?,
        var tripsSum: String?,
        var bonus: String?
    )
}
