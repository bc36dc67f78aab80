package cards.baranka.data.dataModels

class ApiResponseTransactions : ApiResponse() {
    @JvmField
    var response: List<Transaction>? = null

    /**
     * One movement of money on a card; amount is negative for a debit.
     */
    data class Transaction(
        val date: String? = null,
        val amount: String? = null,
        val description: String? = null
    )
}
