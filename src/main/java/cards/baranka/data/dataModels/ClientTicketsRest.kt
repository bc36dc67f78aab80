/*
 * Models a tickets reply shaped exactly like ClientChecks: error text, a result flag and an
 * optional response.
 */
package cards.baranka.data.dataModels

data class ClientTicketsRest(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    data class Response(
        val items: List<Item>?,
        val pretext: String
    ) {
        /**
         * One ticket: id, date, amount, aggregator, and a state with its colour.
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
