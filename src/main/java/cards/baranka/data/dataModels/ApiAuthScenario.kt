package cards.baranka.data.dataModels

/**
 * scenario is "call" or "sms".
 */
class ApiAuthScenario : ApiResponse() {
    var scenario: String? = null
}
