/*
 * Loads the client's tickets through RetrofitRunner, running the blocking Retrofit call at most
 * twice. A failed first attempt is retried after 100 ms only when defaultShouldRetry accepts the
 * exception, that is for an IOException. Any other exception, or a second failure, propagates to
 * the runner.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay

class TicketsRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner,
) {
    /**
     * Заявки клиента на вывод
     */
    suspend fun getClientTickets(): Result<ClientTicketsRest> = retrofitRunner.executeForResponse {
        val call = restApi.getClientTickets()
        var currentDelay = 100L
        for (attempt in 0 until 2) {
            try {
                // A Retrofit Call can run only once, so the retry executes a clone of it.
                val actualCall = if (call.isExecuted) call.clone() else call
                return@executeForResponse actualCall.execute()
            } catch (e: Exception) {
                if (attempt == 1 || !defaultShouldRetry(e)) {
                    throw e
                }
                delay(currentDelay)
                // Doubling would give 200 ms before a third attempt, but the two-pass loop never
                // makes one.
                currentDelay *= 2
            }
        }
        // Kotlin needs a result after the loop, although both passes return or throw before
        // reaching it.
        throw IllegalStateException("Unknown exception from executeWithRetry")
    }
}
