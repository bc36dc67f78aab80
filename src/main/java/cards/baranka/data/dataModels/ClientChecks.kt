/*
 * Models a reply listing checks: error text, a result flag and an optional response with pretext
 * and items.
 */
package cards.baranka.data.dataModels

data class ClientChecks(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    data class Response(
        val items: List<Item>?,
        val pretext: String
    ) {
        /**
         * Each check has an amount as a Double and a state with its colour.
         */
        data class Item(
            val aggregator: String,
            val amount: Double,
            val date: String,
            val id: String,
            val state: String,
            val stateColor: String
        )
    }
}
