package cards.baranka.data.dataModels

class ApiResponseContractData : ApiResponse() {
    @JvmField
    var response: ContractData? = null

    /**
     * The contract text and the form to fill, with fields of the registration form's kind.
     */
    data class ContractData(
        val text: String? = null,
        val fields: List<ApiResponseGetRegistrationFields.Field>? = null
    )
}
