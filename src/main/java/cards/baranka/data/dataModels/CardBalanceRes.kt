/*
 * Holds a card balance reply: error text, result flag and a nullable balance string.
 */
package cards.baranka.data.dataModels

data class CardBalanceRes(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    data class Response(
        val balance: String?
    )
}
