/*
 * Fetches the client's checks, making up to two attempts at one Retrofit call inside
 * retrofitRunner.executeForResponse, which turns the response into a Result; the second attempt
 * follows a 100 ms pause and only if defaultShouldRetry accepts the first error.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay

class ChecksRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner,
) {
    /**
     * Получение чеков клиента
     */
    suspend fun getBClientChecks(): Result<ClientChecks> = retrofitRunner.executeForResponse {
        val call = restApi.getBClientChecks()
        var currentDelay = 100L
        // Retry the request with a doubling delay between attempts
        for (attempt in 0 until 2) {
            try {
                // A Retrofit Call executes at most once, so a retry runs a clone.
                val actualCall = if (call.isExecuted) call.clone() else call
                return@executeForResponse actualCall.execute()
            } catch (e: Exception) {
                // A failure on attempt 1, or a non-retryable one, propagates to
                // executeForResponse.
                if (attempt == 1 || !defaultShouldRetry(e)) {
                    throw e
                }
                delay(currentDelay)
                currentDelay *= 2
            }
        }
        // Not reached, since each loop pass returns or throws.
        throw IllegalStateException("Unknown exception from executeWithRetry")
    }
}
