/*
 * Turns a suspending Retrofit request into a Result: a 2xx response yields its body through
 * bodyOrThrow, other status codes become a failure from toException, and any exception thrown
 * along the way is captured as a failure.
 */
package cards.baranka.data.server

import cards.baranka.framework.extensions.bodyOrThrow
import cards.baranka.framework.extensions.toException
import retrofit2.Response

class RetrofitRunner {

    suspend fun <T> executeForResponse(request: suspend () -> Response<T>): Result<T> {
        return try {
            val response = request()
            if (response.isSuccessful) {
                Result.success(response.bodyOrThrow())
            } else {
                Result.failure(response.toException())
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
