/*
 * Declares the Retrofit endpoints for client data, registration, requisites, withdrawals, checks,
 * referrals and agent contracts. Every method returns an unexecuted Call that the caller runs, as
 * MainRepo does for updateCardBalance in its retry loop, and each Call can be executed only once.
 * Most endpoints identify the user with phone and customerId query parameters, even on POST
 * requests, so only the form-encoded and multipart methods put data in the request body. Paths are
 * relative to the base URL of whichever Retrofit instance creates the proxy and are sent exactly
 * as written, including letter case.
 */
package cards.baranka.data.server

import cards.baranka.data.dataModels.ApiAuthScenario
import cards.baranka.data.dataModels.ApiResponse
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseContractData
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.ApiResponseGetClientCheck
import cards.baranka.data.dataModels.ApiResponseGetClientParks
import cards.baranka.data.dataModels.ApiResponseGetContactsUrl
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ApiResponseGetRequisites
import cards.baranka.data.dataModels.ApiResponseGetWithdrawLimits
import cards.baranka.data.dataModels.ApiResponseGetWithdrawPreview
import cards.baranka.data.dataModels.ApiResponseInfoUrl
import cards.baranka.data.dataModels.ApiResponseNews
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod
import cards.baranka.data.dataModels.ApiResponseReferralInfo
import cards.baranka.data.dataModels.ApiResponseReferralPeriods
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.dataModels.ApiResponseSettings
import cards.baranka.data.dataModels.ApiResponseTransactions
import cards.baranka.data.dataModels.ApiResponseWidgets
import cards.baranka.data.dataModels.CardBalanceRes
import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.data.dataModels.TicketDescription
import cards.baranka.data.dataModels.UserRegister
import cards.baranka.data.dataModels.api.ApiResponseAppSettings
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface JumpTaxiService {

    @GET("getBContactsUrl")
    fun getContactsUrl(): Call<ApiResponseGetContactsUrl>

    @GET("getBInformationUrl")
    fun getInformationUrl(): Call<ApiResponseInfoUrl>

    @GET("getBTicketDescription")
    fun getTicketDescription(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<TicketDescription>

    /**
     * Sends no query parameters at all.
     */
    @GET("scenario")
    fun getAuthScenario(): Call<ApiAuthScenario>

    /**
     * Takes no parameters, unlike getAppCompanySettings below, which scopes settings to a phone
     * and customerId.
     */
    @GET("getAppSettings")
    fun getAppSettings(
    ): Call<ApiResponseAppSettings>

    @GET("getAppCompanySettings")
    fun getAppCompanySettings(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseSettings>

    /**
     * Coordinates travel as strings under the keys lat and long, so the caller chooses their
     * number format; getAppPages takes the same four parameters.
     */
    @GET("getBStartWidgets")
    fun getBStartWidgets(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("lat") latitude: String,
        @Query("long") longitude: String
    ): Call<ApiResponseWidgets>

    @GET("getAppPages")
    fun getAppPages(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("lat") latitude: String,
        @Query("long") longitude: String
    ): Call<ApiResponseGetAppPages>

    @GET("getBDriverPaymentTypes")
    fun getPaymentTypes(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseGetPaymentTypes>


    @GET("getBNews")
    fun getNews(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
    ): Call<ApiResponseNews>


    /**
     * A POST whose data sits entirely in the query string; Retrofit sends it with an empty body.
     */
    @POST("userLogout")
    fun userLogout(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponse>

    /**
     * Overloaded with the next method on the same path: this one adds checkClient as an Int query
     * value, while the other leaves that key out entirely.
     */
    @POST("userRegister")
    fun userRegister(
        @Query("phone") phone: String,
        @Query("checkClient") checkClient: Int,
        @Query("v") v: String
    ): Call<UserRegister>

    @POST("userRegister")
    fun userRegister(
        @Query("phone") phone: String,
        @Query("v") v: String
    ): Call<UserRegister>


    /**
     * Pairs the phone with a code and takes no customerId.
     */
    @POST("userConfirm")
    fun userConfirm(
        @Query("phone") phone: String,
        @Query("code") code: String
    ): Call<ApiResponse>

    @GET("GetBClientInfo")
    fun getClientInfo(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseClientInfo>

    @GET("getReferralInfo")
    fun getReferralInfo(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseReferralInfo>

    /**
     * fromDate and toDate go out as plain strings, so their format is set by the caller.
     */
    @GET("getReferralHistoryByPeriod")
    fun getReferralHistoryByPeriod(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String
    ): Call<ApiResponseReferralHistoryByPeriod>

    @GET("getReferralPeriods")
    fun getReferralPeriods(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseReferralPeriods>

    /**
     * Unlike most endpoints here, this request carries no phone, customerId or other query
     * parameters.
     */
    @GET("getBClientTickets")
    fun getClientTickets(): Call<ClientTicketsRest>

    @POST("registerClientPushToken")
    fun registerClientPushToken(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("token") token: String
    ): Call<ApiResponse>

    /**
     * amount is an Int here, while the withdrawal and check endpoints below pass amount as a
     * String; both reach the query as text, e.g. 150 becomes amount=150.
     */
    @POST("fillInBCard")
    fun createFillTicket(
        @Query("phone") phone: String,
        @Query("cardId") cardId: String,
        @Query("amount") amount: Int,
        @Query("fromCardId") fromCardId: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponse>


    /**
     * MainRepo runs this through retryExecute, so a failing request may be sent twice.
     */
    @GET("updatebalanceclient")
    fun updateCardBalance(
        @Query("cardId") cardId: String,
    ): Call<CardBalanceRes>


    /**
     * offsetDays and limitDays are Ints written as decimal text in the query.
     */
    @GET("GetBClientTransactions")
    fun getTransactions(
        @Query("phone") phone: String,
        @Query("cardId") cardId: String,
        @Query("offsetDays") offsetDays: Int,
        @Query("limitDays") limitDays: Int,
        @Query("customerId") customerId: String
    ): Call<ApiResponseTransactions>

    @GET("getBDriverBalances")
    fun getBDriverBalances(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
    ): Call<ApiResponseClientCards>

    @GET("getBDriverRequisites")
    fun getRequisites(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
    ): Call<ApiResponseGetRequisites>

    /**
     * additional is a JSONObject passed as a query value, so it is sent as the text Retrofit's
     * string conversion gives (by default its toString JSON) and then URL-encoded; addRequisite
     * below takes the same parameters minus reqId.
     */
    @POST("updateBDriverRequisite")
    fun updateRequisite(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("reqId") reqId: String,
        @Query("paymentTypeId") paymentTypeId: String,
        @Query("accountNumber") accountNumber: String,
        @Query("additional") additional: JSONObject,
        @Query("isDefault") isDefault: Int,
        @Query("name") name: String,
        @Query("v") v: String
    ): Call<ApiResponse>

    @POST("addBDriverRequisite")
    fun addRequisite(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("paymentTypeId") paymentTypeId: String,
        @Query("accountNumber") accountNumber: String,
        @Query("additional") additional: JSONObject,
        @Query("isDefault") isDefault: Int,
        @Query("name") name: String,
        @Query("v") v: String
    ): Call<ApiResponse>

    @POST("removeBDriverRequisite")
    fun removeRequisite(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("reqId") reqId: String
    ): Call<ApiResponse>


    /**
     * The withdrawal endpoints use the keys card_id and requisite_id, while other endpoints spell
     * it cardId; only the annotation strings decide the keys sent.
     */
    @GET("getWithdrawLimits")
    fun getWithdrawLimits(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("card_id") cardId: String,
        @Query("requisite_id") requisiteId: String
    ): Call<ApiResponseGetWithdrawLimits>

    /**
     * Declared as POST even though all of its inputs travel in the query string.
     */
    @POST("withdrawPreview")
    fun getWithdrawPreview(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("card_id") cardId: String,
        @Query("requisite_id") requisiteId: String,
        @Query("amount") amount: String
    ): Call<ApiResponseGetWithdrawPreview>

    @POST("createBClientCheck")
    fun createBClientCheck(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("cardId") cardId: String,
        @Query("amount") amount: String,
        @Query("clientPhone") clientPhone: String
    ): Call<ApiResponseCreateClientCheck>

    @POST("removeBClientCheck")
    fun removeBClientCheck(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("checkId") checkId: String,
    ): Call<ApiResponse>

    @GET("getBClientChecks")
    fun getBClientChecks(): Call<ClientChecks>


    @GET("getBClientCheck")
    fun getBClientCheck(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("checkId") checkId: String,
    ): Call<ApiResponseGetClientCheck>

    @GET("getBClientParks")
    fun getClientParks(
        @Query("phone") phone: String,
        @Query("autoReg") autoReg: String
    ): Call<ApiResponseGetClientParks>

    /**
     * Overloaded: this GET sends only customerId, while the POST below on the same path also
     * submits a fields array as a form field.
     */
    @GET("getBRegistrationData")
    fun getRegistrationFields(
        @Query("customerId") customerId: String
    ): Call<ApiResponseGetRegistrationFields>

    @POST("getBRegistrationData")
    @FormUrlEncoded
    fun getRegistrationFields(
        @Query("customerId") customerId: String,
        @Field("fields") fields: JSONArray
    ): Call<ApiResponseGetRegistrationFields>

    @FormUrlEncoded
    @POST("validateBRegistration")
    fun validateRegistration(
        @Field("fields") fields: JSONArray
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("validateBContract")
    fun validateContract(
        @Field("fields") fields: JSONArray,
        @Query("phone") phone: String,
    ): Call<ApiResponse>

    /**
     * Sends a named fields part plus optional file parts; files defaults to null, and Retrofit
     * adds no parts for a null list, so the request can go out with fields alone.
     */
    @Multipart
    @POST("processBRegistration")
    fun processBRegistration(
        @Query("phone") phone: String,
        @Part("fields") fields: RequestBody,
        @Part files: List<MultipartBody.Part>? = null
    ): Call<ApiResponseRegistrationGetAutoReg>

    /**
     * Same path as processAgentContract below but form-encoded with fields in the body; the
     * multipart variant instead moves fields into the query string and adds optional files.
     */
    @FormUrlEncoded
    @POST("processagentcontract")
    fun processContract(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Field("fields") fields: String,
        @Query("contract_id") contractId: String
    ): Call<ApiResponse>


    /**
     * Here fields travels in the query, so the files list supplies every multipart part.
     */
    @Multipart
    @POST("processagentcontract")
    fun processAgentContract(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("fields") fields: String,
        @Query("contract_id") contractId: String,
        @Part files: List<MultipartBody.Part>? = null
    ): Call<ApiResponse>


    /**
     * Looks up contract data by contract_id alongside phone and customerId.
     */
    @GET("getagentcontractdata")
    fun getAgentContractData(
        @Query("phone") phone: String,
        @Query("customerId") customerId: String,
        @Query("contract_id") contractId: String
    ): Call<ApiResponseContractData>

}
