package cards.baranka.data.dataModels

class ApiResponseGetWithdrawPreview : ApiResponse() {
    var response: Preview? = null

    /**
     * For the amount asked: the commission taken and the sum the driver receives.
     */
    data class Preview(
        val commission: String? = null,
        val total: String? = null
    )
}
