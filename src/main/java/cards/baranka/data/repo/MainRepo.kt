/*
 * Fetches a card balance with one retry: updateCardBalance picks the endpoint, retryExecute builds
 * and runs its Call up to twice, and RetrofitRunner turns the final Response or exception into a
 * Result.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.CardBalanceRes
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay
import retrofit2.Call

class MainRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner
) {

    suspend fun updateCardBalance(
        cardId: String,
    ): Result<CardBalanceRes> {
        return retryExecute {
            this.updateCardBalance(cardId)
        }
    }

    private suspend fun <T> retryExecute(action: JumpTaxiService.() -> Call<T>): Result<T> {
        return retrofitRunner.executeForResponse {
            val call = action(restApi)
            // Retries with a doubling delay, starting at 100 ms
            var delayMs = 100L
            repeat(2) {
                try {
                    // A Retrofit Call can be executed only once, so the second attempt runs a
                    // clone of the used call.
                    val callCopy = if (call.isExecuted) call.clone() else call
                    return@executeForResponse callCopy.execute()
                } catch (e: Exception) {
                    // The second attempt (index 1) and any error that defaultShouldRetry rejects
                    // are rethrown; RetrofitRunner catches them as a failed Result.
                    if (it == 1 || !defaultShouldRetry(e)) {
                        throw e
                    }
                    delay(delayMs)
                    delayMs *= 2
                }
            }
            // Not reached: the last attempt rethrows its error.
            throw IllegalStateException("Unknown exception from executeWithRetry")
        }
    }

}
