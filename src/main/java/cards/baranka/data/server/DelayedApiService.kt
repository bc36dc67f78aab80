/*
 * Declares one Retrofit POST endpoint that sends all ticket inputs for a card as query parameters
 * and returns an unexecuted Call typed to ApiResponseTicket.
 */
package cards.baranka.data.server

import cards.baranka.data.dataModels.ApiResponseTicket
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface DelayedApiService {

    @POST("CreateBTicket")
    fun createBTicket(
        @Query("phone") phone: String,
        @Query("type") type: String,
        @Query("cardId") cardId: String,
        @Query("amount") amount: Int,
        @Query("customerId") customerId: String
    ): Call<ApiResponseTicket>

}
