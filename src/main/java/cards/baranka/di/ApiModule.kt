/*
 * Builds the HTTP stack for the Jump taxi API as Koin singletons, with each layer resolved from
 * the one before it. A disk cache and two interceptors feed one OkHttpClient, which backs a
 * Retrofit instance, which then yields the JumpTaxiService implementation. Named qualifiers from
 * KeysForDi keep the interceptors, the client and the Retrofit instance apart from other bindings
 * of the same type. The header interceptor reads DeviceInfo and UserInfo on each request, so
 * changes to those values reach later calls without a new client.
 */
package cards.baranka.di

import android.content.Context
import cards.baranka.JumpApplication
import cards.baranka.data.local.DeviceInfo
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.ApiAddress
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.TaxiApi
import com.chuckerteam.chucker.api.ChuckerInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

private const val TAG = "ApiModule"

const val USER_AGENT_HEADER_KEY = "User-Agent"

val networkModule = module {
    single { createOkHttpCache(get()) }
    single(named(KeysForDi.LOGGING)) { createLoggingInterceptor() }
    single(named(KeysForDi.JUMP_HEADER)) { createHeaderInterceptorTaxi() }
    single(named(KeysForDi.JUMP_CLIENT)) {
        createOkHttpClient(
            cache = get(),
            logging = get(qualifier = named(KeysForDi.LOGGING)),
            header = get(qualifier = named(KeysForDi.JUMP_HEADER))
        )
    }
    single(named(KeysForDi.JUMP_RETROFIT)) {
        createAppRetrofit(
            okHttpClient = get(qualifier = named(KeysForDi.JUMP_CLIENT)),
            apiUrl = ApiAddress.baseUrl("https://mobile.api.jump.taxi")
        )
    }
    single {
        createApiServiceJumpTaxi(
            retrofit = get(qualifier = named(KeysForDi.JUMP_RETROFIT))
        )
    }
}

fun createOkHttpCache(context: Context): Cache {
    val cacheDir = context.cacheDir
    // 10 * 1024 * 1024 = 10,485,760 bytes, a 10 MiB limit inside the app's cache directory.
    return Cache(cacheDir, 10 * 1024 * 1024)
}

fun createLoggingInterceptor(): Interceptor {
    val logger = HttpLoggingInterceptor.Logger { message -> Timber.tag(TAG).i(message) }
    return HttpLoggingInterceptor(logger).apply {
        // TaxiApi.httpLogLevel() sets how much is logged, and each line goes to Timber under the
        // ApiModule tag.
        level = TaxiApi.httpLogLevel()
    }
}

// Appends API credentials and user identifiers to every request
fun createHeaderInterceptorTaxi() = Interceptor { chain ->
    val request = chain.request()
    val url = request.url.newBuilder()
        .addQueryParameter("apiKey", "<API_KEY>")
        .addQueryParameter("v", TaxiApi.API_VERSION)
        .addQueryParameter("deviceId", DeviceInfo.deviceId)

    // customerId is sent only together with phone, so when phone is null neither is added, even if
    // customerId is set.
    if (UserInfo.phone != null) {
        url.addQueryParameter("phone", UserInfo.phone)
        if (UserInfo.customerId != null) {
            url.addQueryParameter("customerId", UserInfo.customerId)
        }
    }

    val newUrl = url.build()

    val requestBuilder = request.newBuilder()
        .url(newUrl)
        .header("Content-Type", "application/json")

    val userAgent = "jump-driver/2.11 (taxi.ya.partner; build:2.11; Android)"
    // addHeader appends a value instead of replacing one, unlike header, which is used for
    // Content-Type above.
    requestBuilder.addHeader(USER_AGENT_HEADER_KEY, userAgent)

    // The method and body pass through unchanged, and only the URL and headers differ from the
    // original request.
    chain.proceed(
        requestBuilder.method(request.method, request.body).build()
    )
}

fun createOkHttpClient(
    cache: Cache,
    logging: Interceptor,
    header: Interceptor
): OkHttpClient {
    return with(OkHttpClient.Builder()) {
        cache(cache)
        connectTimeout(60, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
        writeTimeout(60, TimeUnit.SECONDS)
        // The header interceptor is added first, so logging and Chucker see the rewritten URL and
        // the added headers.
        addInterceptor(header)
        addInterceptor(logging)
        addInterceptor(ChuckerInterceptor(JumpApplication.applicationContext))
        build()
    }
}

fun createAppRetrofit(
    okHttpClient: OkHttpClient,
    apiUrl: String,
) = Retrofit.Builder()
    .addConverterFactory(GsonConverterFactory.create())
    .baseUrl(apiUrl)
    .client(okHttpClient)
    .build()

fun createApiServiceJumpTaxi(retrofit: Retrofit): JumpTaxiService =
    retrofit.create(JumpTaxiService::class.java)
