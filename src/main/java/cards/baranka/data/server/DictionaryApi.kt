/*
 * Holds a lazily built, cached Retrofit proxy for the dictionaries endpoint. init creates an
 * OkHttp client with 60-second connect, read and write timeouts and a logging interceptor plus a
 * Chucker interceptor, then builds a Gson-backed Retrofit instance and stores it, so later init
 * calls reuse the same proxy.
 */
package cards.baranka.data.server

import cards.baranka.JumpApplication
import cards.baranka.data.dataModels.DictionariesRes
import com.chuckerteam.chucker.api.ChuckerInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface DictionaryApi {
    companion object {

        private var api: DictionaryApi? = null

        fun init(): DictionaryApi {
            if (api == null) {
                val httpLoggingInterceptor = HttpLoggingInterceptor()
                // Level NONE keeps the logging interceptor installed but makes it write nothing.
                httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

                val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .addInterceptor(ChuckerInterceptor(JumpApplication.applicationContext))
                    .build()

                // Gson converts JSON response bodies into the declared return types, such as
                // DictionariesRes for getDictionaries.
                api = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ApiAddress.baseUrl("https://api.wallet-service.example/wallet/", "wallet/"))
                    .client(okHttpClient)
                    .build()
                    .create(DictionaryApi::class.java)
            }
            return api!!
        }
    }

    /**
     * The relative path resolves against the base URL set in init.
     */
    @GET("dictionaries")
    fun getDictionaries(): Call<DictionariesRes>

}
