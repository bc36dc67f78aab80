/*
 * Exposes the backend API as static methods that each enqueue one Retrofit request and turn the
 * parsed reply into calls on a callback interface made for that endpoint. initApiService must run
 * first. It builds two services with the same interceptors and base URL: one with 60-second
 * timeouts, and one with 100-second timeouts that only createBTicket uses. Every request passes
 * through an interceptor that adds the apiKey and deviceId query parameters and, for most
 * endpoints, the API version. Most handlers follow one pattern: a body with result true and a
 * payload goes to Success; a false result or a missing payload goes to fail with the server error
 * or a fixed message; a transport or conversion failure goes to error. getCountries is the
 * exception: it parses a fixed JSON literal on the caller's thread.
 */
package cards.baranka.data.server;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import cards.baranka.JumpApplication;
import cards.baranka.data.callbacks.BaseCallback;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.callbacks.ICallbackAppSettings;
import cards.baranka.data.callbacks.ICallbackBase;
import cards.baranka.data.callbacks.ICallbackClientCards;
import cards.baranka.data.callbacks.ICallbackClientInfo;
import cards.baranka.data.callbacks.ICallbackContractData;
import cards.baranka.data.callbacks.ICallbackCountries;
import cards.baranka.data.callbacks.ICallbackCreateClientCheck;
import cards.baranka.data.callbacks.ICallbackCreateFillTicket;
import cards.baranka.data.callbacks.ICallbackGeWithdrawPreview;
import cards.baranka.data.callbacks.ICallbackGetAppPages;
import cards.baranka.data.callbacks.ICallbackGetClientCheck;
import cards.baranka.data.callbacks.ICallbackGetContactsUrl;
import cards.baranka.data.callbacks.ICallbackGetLimits;
import cards.baranka.data.callbacks.ICallbackInfoUrl;
import cards.baranka.data.callbacks.ICallbackNews;
import cards.baranka.data.callbacks.ICallbackOtpVerification;
import cards.baranka.data.callbacks.ICallbackParks;
import cards.baranka.data.callbacks.ICallbackPaymentTypes;
import cards.baranka.data.callbacks.ICallbackReferralHistoryByPeriod;
import cards.baranka.data.callbacks.ICallbackReferralInfo;
import cards.baranka.data.callbacks.ICallbackReferralPeriods;
import cards.baranka.data.callbacks.ICallbackRegistrationFields;
import cards.baranka.data.callbacks.ICallbackRegistrationGetAutoReg;
import cards.baranka.data.callbacks.ICallbackRemoveClientCheck;
import cards.baranka.data.callbacks.ICallbackRequisites;
import cards.baranka.data.callbacks.ICallbackTicket;
import cards.baranka.data.callbacks.ICallbackTicketDescription;
import cards.baranka.data.callbacks.ICallbackTransactions;
import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth;
import cards.baranka.data.callbacks.ICallbackValidateRegistration;
import cards.baranka.data.callbacks.ICallbackWidgets;
import cards.baranka.data.callbacks.IScenarioCallback;
import cards.baranka.data.dataModels.ApiAuthScenario;
import cards.baranka.data.dataModels.ApiResponse;
import cards.baranka.data.dataModels.ApiResponseClientCards;
import cards.baranka.data.dataModels.ApiResponseClientInfo;
import cards.baranka.data.dataModels.ApiResponseContractData;
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck;
import cards.baranka.data.dataModels.ApiResponseGetAppPages;
import cards.baranka.data.dataModels.ApiResponseGetClientCheck;
import cards.baranka.data.dataModels.ApiResponseGetClientParks;
import cards.baranka.data.dataModels.ApiResponseGetContactsUrl;
import cards.baranka.data.dataModels.ApiResponseGetCountries;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;
import cards.baranka.data.dataModels.ApiResponseGetRequisites;
import cards.baranka.data.dataModels.ApiResponseGetWithdrawLimits;
import cards.baranka.data.dataModels.ApiResponseGetWithdrawPreview;
import cards.baranka.data.dataModels.ApiResponseInfoUrl;
import cards.baranka.data.dataModels.ApiResponseNews;
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod;
import cards.baranka.data.dataModels.ApiResponseReferralInfo;
import cards.baranka.data.dataModels.ApiResponseReferralPeriods;
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg;
import cards.baranka.data.dataModels.ApiResponseSettings;
import cards.baranka.data.dataModels.ApiResponseTicket;
import cards.baranka.data.dataModels.ApiResponseTransactions;
import cards.baranka.data.dataModels.ApiResponseWidgets;
import cards.baranka.data.dataModels.AuthData;
import cards.baranka.data.dataModels.ClientPark;
import cards.baranka.data.dataModels.TicketDescription;
import cards.baranka.data.dataModels.UserRegister;
import cards.baranka.data.dataModels.api.ApiResponseAppSettings;
import cards.baranka.data.local.CurrencyPref;
import cards.baranka.data.local.DeviceInfo;
import cards.baranka.data.local.UserInfo;
import cards.baranka.framework.arch.BaseViewModelKt;
import cards.baranka.utility.UtilsKt;

import com.chuckerteam.chucker.api.ChuckerInterceptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.Arrays;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * All state lives in the static fields below, so every caller in the process shares the same two
 * services and the same initialization flag.
 */
public class TaxiApi {
    /**
     * The interceptor in provideRetrofit sends this as the v query parameter on every request
     * whose URL mentions none of userRegister, updateBDriverRequisite or addBDriverRequisite.
     */
    public static final String API_VERSION = "1.39";
    /**
     * Only getAppPages uses this text, when the body or its payload is missing; the other methods
     * pass their own inline texts to fail.
     */
    private static final String EMPTY_DATA_MESSAGE =
            "Не получены данные о страницах. Обратитесь, пожалуйста, в службу поддержки";
    /**
     * The interceptor adds this as the apiKey query parameter on every request from both services.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String API_URL = "https://mobile.api.example";
    /**
     * Handlers read this header only when response.body() is null, which Retrofit returns for a
     * non-2xx reply. Integer.parseInt reads the value as a whole number of seconds.
     */
    private static final String RETRY_AFTER_HEADER_KEY = "Retry-After";
    /**
     * Shared tag for Timber messages, the HTTP logger lines and the Crashlytics log entry in
     * getCountries.
     */
    private static final String TAG = "TAXI_API";
    /**
     * Connect, read and write timeout in seconds for delayedApiService; the main service uses 60.
     */
    private static final long LONG_TIMEOUT = 100;
    /**
     * Set once both services exist. A second initApiService call only logs an error and returns,
     * so the existing instances stay in place.
     */
    private static boolean isInitialized = false;
    /**
     * Null until initApiService runs. Every request method except getCountries and createBTicket
     * dereferences it, so initialization must come first.
     */
    private static JumpTaxiService service;
    /**
     * Built by the same provideRetrofit code as service, but with LONG_TIMEOUT; createBTicket is
     * its only user.
     */
    private static DelayedApiService delayedApiService;

    public static void initApiService() {
        if (isInitialized) {
            Timber.tag(TAG).e("TaxiApi Taxi service already initialized");
            return;
        }
        // Timeouts are fixed per OkHttp client by provideRetrofit, which is why the two timeout
        // values need two separate Retrofit instances and clients.
        service = provideRetrofit(60).create(JumpTaxiService.class);
        delayedApiService = provideRetrofit(LONG_TIMEOUT).create(DelayedApiService.class);
        // This line is reached only after both services are built. If provideRetrofit throws, the
        // flag stays false and a later call tries again.
        isInitialized = true;
    }

    /**
     * The request logger's level for this class's clients and the Koin one: requests carry phone
     * numbers, codes, bank data and documents, so they are logged only in a debuggable build.
     */
    public static HttpLoggingInterceptor.Level httpLogLevel() {
        // Tests FLAG_DEBUGGABLE on the running application's own ApplicationInfo, so the level
        // follows the installed build's manifest flag rather than a compile-time constant.
        boolean debuggable = (JumpApplication.Companion.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
    }

    /**
     * Each call creates a fresh OkHttp client and interceptor set; nothing is cached. All three
     * timeouts (connect, read, write) equal timeoutSeconds, and replies are turned into the
     * ApiResponse model classes by Gson.
     */
    public static Retrofit provideRetrofit(long timeoutSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(timeoutSeconds, TimeUnit.SECONDS).readTimeout(timeoutSeconds, TimeUnit.SECONDS).writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Sends every line the HTTP logger produces to Timber at info level under TAG.
        HttpLoggingInterceptor.Logger logger = message -> Timber.tag(TAG).i(message);
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(logger);
        interceptor.setLevel(httpLogLevel());
        // Added first, so Chucker and the logger added after it see the rewritten URL and headers.
        // For example, a request to getNews?phone=1 leaves with apiKey, deviceId and v=1.39
        // appended, in that order, after the existing parameters.
        builder.addInterceptor(chain -> {
            final Request request = chain.request();
            HttpUrl.Builder urlBuilder = request.url().newBuilder().addQueryParameter("apiKey", API_KEY);
            Request.Builder requestBuilder = request.newBuilder();
            // addHeader appends a value rather than replacing one, so every request carries this
            // fixed User-Agent in addition to any it already had.
            requestBuilder.addHeader("User-Agent", "driver-app/2.11 (app.partner.example; build:2.11; Android)");
            urlBuilder.addQueryParameter("deviceId", DeviceInfo.INSTANCE.getDeviceId());
            // The endpoint checks below search the whole URL string, query included, so a matching
            // word inside any parameter value also counts.
            String url = request.url().toString();
            // These three endpoints get no v parameter. For instance, a userRegister request
            // carries apiKey and deviceId only, plus the version value that userRegister passes to
            // its own service call.
            if (!url.contains("userRegister") && !url.contains("updateBDriverRequisite") && !url.contains("addBDriverRequisite")) {
                urlBuilder.addQueryParameter("v", API_VERSION);
            }
            // Only userRegister requests get the Device-Model header, with its value taken from
            // UtilsKt.getDeviceName.
            if (url.contains("userRegister")) {
                requestBuilder.addHeader("Device-Model", UtilsKt.getDeviceName());
            }
            // The rebuilt request is what continues down the chain; the incoming request object
            // itself is not modified.
            return chain.proceed(requestBuilder.url(urlBuilder.build()).build());
        });
        // Chucker and, in a debuggable build, the BODY-level logger see full request and response
        // bodies, including multipart file uploads.
        builder.addInterceptor(new ChuckerInterceptor(JumpApplication.Companion.getApplicationContext()));
        builder.addInterceptor(interceptor);
        // The base URL is whatever ApiAddress.baseUrl returns for API_URL, and
        // GsonConverterFactory turns each reply body into the declared response type.
        return new Retrofit.Builder().baseUrl(ApiAddress.baseUrl(API_URL)).addConverterFactory(GsonConverterFactory.create()).client(builder.build()).build();
    }

    // 1. Получение списка стран
    public static void getCountries(ICallbackCountries c) {
        // No service is called here: a fixed JSON literal is parsed with Gson. The method
        // therefore works before initApiService and calls the callback synchronously on the
        // caller's thread.
        try {
            String response = "\n            {\"result\":true,\"error\":\"\",\"error_type\":null,\"response\":{\"countries\":[{\"countryId\":4,\"countryName\":\"Россия\",\"phoneCode\":\"7\",\"maxLength\":10,\"sort\":5},{\"countryId\":9,\"countryName\":\"Казахстан\",\"phoneCode\":\"7\",\"maxLength\":10,\"sort\":15}]}}\n        ";
            ApiResponseGetCountries r = new Gson().fromJson(response, ApiResponseGetCountries.class);
            // Three conditions lead to fail: a null parse, a false result or a missing countries
            // list. The fixed empty-list text is used whenever the reply or the list is missing.
            // The server error text is used only when the list exists but result is false.
            if (r == null || !r.getResult() || r.getCountries() == null) {
                c.fail(r == null || r.getCountries() == null ? "Список стран пуст" : r.getError());
                return;
            }
            c.Success(r.getCountries());
        } catch (Exception e) {
            // Any exception from parsing or from the callback is logged to Crashlytics at ERROR
            // level and reported as the same empty-list failure, so the caller never receives the
            // exception.
            BaseViewModelKt.logToCrashlytics(Log.ERROR, TAG, "Failed to get countries, cause: " + e.getMessage());
            c.fail("Список стран пуст");
        }
    }

    // 2. Проверка на совершение звонка или авторизацию по смс
    public static void getAuthScenario(final IScenarioCallback callback) {
        // This method never fails and always answers through onComplete. Only a scenario equal to
        // call, ignoring case, gives CALL: both Call and CALL do. A null body (including any
        // non-2xx reply), a missing scenario, any other text or a transport failure all fall back
        // to SMS.
        service.getAuthScenario().enqueue(new Callback<ApiAuthScenario>() {
            @Override
            public void onResponse(Call<ApiAuthScenario> call, Response<ApiAuthScenario> response) {
                ApiAuthScenario res = response.body();
                if (res != null && res.getScenario() != null) {
                    if (res.getScenario().equalsIgnoreCase("call"))
                        callback.onComplete(AuthScenario.CALL);
                    else
                        callback.onComplete(AuthScenario.SMS);
                } else
                    callback.onComplete(AuthScenario.SMS);
            }

            @Override
            public void onFailure(Call<ApiAuthScenario> call, Throwable t) {
                callback.onComplete(AuthScenario.SMS);
            }
        });
    }

    // 2. getClientParks
    public static void getClientParks(final String phone, Boolean showFacebookPark, final ICallbackParks taxiCallbackParks) {
        // showFacebookPark is a Boolean that is unboxed here and sent as the text 1 or 0, so a
        // null value cannot be passed.
        service.getClientParks(phone, showFacebookPark ? "1" : "0")
                .enqueue(new Callback<ApiResponseGetClientParks>() {
                    @Override
                    public void onResponse(Call<ApiResponseGetClientParks> call, Response<ApiResponseGetClientParks> response) {
                        ApiResponseGetClientParks r = response.body();
                        if (r != null) {
                            boolean result = r.getResult();

                            List<ClientPark> parks = r.response;
                            // Success needs result true and at least one park. An empty list with
                            // result true still fails, and because the list is non-null in that
                            // case, the message is the server's error text rather than the
                            // empty-parks text.
                            if (result && parks != null && !parks.isEmpty()) {
                                taxiCallbackParks.Success(parks);
                            } else {
                                taxiCallbackParks.fail(parks == null ? "Список парков пуст" : r.getError());
                            }
                        } else
                            taxiCallbackParks.fail("");
                    }

                    @Override
                    public void onFailure(Call<ApiResponseGetClientParks> call, Throwable t) {
                        // Only connection problems, timeouts and reply-conversion errors land
                        // here, as the Throwable; a server rejection goes to fail.
                        taxiCallbackParks.error(t);
                    }
                });
    }

    // 3. Отправка запроса на регистрацию клиента по номеру телефона
    public static void userRegister(final String phone, String version, final ICallbackUserRegisterWithAuth callback, int checkClient) {
        // When checkClient is 0, the overload that takes it is the one called.
        Call<UserRegister> userRegisterCall;
        // Which service overload is used depends only on checkClient. version is passed through
        // unchanged. For this endpoint the interceptor leaves out its own v parameter and adds the
        // Device-Model header.
        if (checkClient != 0) {
            userRegisterCall = service.userRegister(phone, version);
        } else {
            userRegisterCall = service.userRegister(phone, checkClient, version);
        }
        userRegisterCall.enqueue(new Callback<UserRegister>() {
            @Override
            public void onResponse(Call<UserRegister> call, Response<UserRegister> response) {
                UserRegister r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        if (r.getResponse() != null) {
                            // needSmsVerification is true only when the server sends exactly 1; a
                            // missing value, 0 or any other number means no SMS step. The null
                            // check must come before the comparison because the comparison unboxes
                            // the value.
                            boolean needSmsVerification = r.getResponse().getNeedSmsVerification() != null && r.getResponse().getNeedSmsVerification() == 1;
                            callback.Success(needSmsVerification);
                        } else callback.fail("");
                    } else {
                        // A false result goes to the two-argument error with the server text and
                        // error type. This is separate from the Throwable overload, which handles
                        // transport failures.
                        callback.error(r.getError(), r.getErrorType());
                    }
                } else {
                    // A null body means a non-2xx reply, so this branch also handles rate
                    // limiting: a Retry-After of 30 becomes timeoutError(30). Without the header,
                    // fail gets an empty text.
                    String retryAfter = response.headers().get(RETRY_AFTER_HEADER_KEY);
                    if (retryAfter != null) {
                        callback.timeoutError(Integer.parseInt(retryAfter));
                    } else {
                        callback.fail("");
                    }
                }
            }

            @Override
            public void onFailure(Call<UserRegister> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Reduces the settings reply to the agreement text from its auth block. Success needs result
     * true plus both the response and its auth block; if either is missing, fail gets an empty
     * text, and a false result passes the server error.
     */
    public static void appSettings(final ICallbackAppSettings callback) {
        service.getAppSettings().enqueue(new Callback<ApiResponseAppSettings>() {
            @Override
            public void onResponse(Call<ApiResponseAppSettings> call, Response<ApiResponseAppSettings> response) {
                ApiResponseAppSettings r = response.body();
                if (r != null) {
                    if (r.result()) {
                        if (r.response() != null && r.response().getAuth() != null) {
                            final AuthData authData = r.response().getAuth();
                            callback.Success(authData.getAgreementContent());
                        } else callback.fail("");
                    } else {
                        callback.fail(r.error());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseAppSettings> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    // 4. Проверка OTP
    public static void userConfirm(final String phone, String code, final ICallbackOtpVerification callback) {
        // Checks an OTP code for the phone. A false result always produces the fixed wrong-code
        // message, whatever error text the server sent, so every rejection shows the same hint.
        service.userConfirm(phone, code).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success();
                    } else
                        callback.fail("Неверный код. Попробуйте еще раз");
                } else {
                    // Same rate-limit handling as userRegister: Retry-After is read as seconds,
                    // and without the header fail gets an empty text.
                    String retryAfter = response.headers().get(RETRY_AFTER_HEADER_KEY);
                    if (retryAfter != null) {
                        callback.timeoutError(Integer.parseInt(retryAfter));
                    } else {
                        callback.fail("");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    // 5. create fill-balance card ticket
    public static void createFillCardTicket(String phone, String cardId, int amount,
                                            String fromCardId, final ICallbackCreateFillTicket callback) {
        // The customer id is read from UserInfo at call time, not taken from the caller. Success
        // carries no data. A null body is reported as the literal 500 Internal Server Error text
        // whatever the real status was, and a false result as the server error.
        service.createFillTicket(phone, cardId, amount, fromCardId, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null && r.getResult())
                    callback.Success();
                else {
                    callback.fail(r == null ? "500 Internal Server Error" : r.getError());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    // 5. create btype ticket
    public static void createBTicket(String phone, String cardId, int amount, final ICallbackTicket callback) {
        // Sent through delayedApiService, so each connect, read and write may take up to 100
        // seconds instead of 60. The second argument is always the fixed value 2, and success
        // passes on the message id from the reply.
        delayedApiService.createBTicket(phone, "2", cardId, amount, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseTicket>() {
            @Override
            public void onResponse(Call<ApiResponseTicket> call, Response<ApiResponseTicket> response) {
                ApiResponseTicket r = response.body();
                if (r != null && r.getResult())
                    callback.Success(r.getMessageId());
                else {
                    // Reached on a false result or a null body. The Retry-After text is used only
                    // when the body is null: a header of 60 with no body gives a too-many-attempts
                    // message asking to retry in 60 seconds. A body with result false still
                    // reports the server's own error.
                    String retryAfter = response.headers().get(RETRY_AFTER_HEADER_KEY);
                    if (retryAfter != null) {
                        int timeoutInSeconds = Integer.parseInt(retryAfter);
                        String errorMessage = "Превышено количество попыток. Попробуйте повторно через " + timeoutInSeconds + " секунд. ";
                        callback.fail(r == null ? errorMessage : r.getError());
                    } else {
                        // With no Retry-After header, a null body is reported as the literal 500
                        // Internal Server Error text.
                        callback.fail(r == null ? "500 Internal Server Error" : r.getError());
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponseTicket> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    // 6. Получение списка платежей
    public static void getTransactions(String phone, String card, int offsetDays, int limit, final ICallbackTransactions callback) {
        // offsetDays and limit are passed straight to the service. Success needs only result true
        // and a non-null list, so an empty list counts as success. A missing list gives the fixed
        // empty-orders text even when result is true.
        service.getTransactions(phone, card, offsetDays, limit, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseTransactions>() {
            @Override
            public void onResponse(Call<ApiResponseTransactions> call, Response<ApiResponseTransactions> response) {
                ApiResponseTransactions r = response.body();
                if (r != null) {
                    boolean result = r.getResult();
                    if (result && r.response != null) {
                        callback.Success(r.response);
                    } else {
                        callback.fail(r.response == null ? "Список заказов пуст" : r.getError());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseTransactions> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Success needs a body, a payload and result true. If the body or the payload is missing, the
     * fixed no-client-info text is used; otherwise a false result passes on the server error.
     */
    public static void getClientInfo(String phone, final ICallbackClientInfo callback) {
        service.getClientInfo(phone, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseClientInfo>() {
            @Override
            public void onResponse(Call<ApiResponseClientInfo> call, Response<ApiResponseClientInfo> response) {
                ApiResponseClientInfo r = response.body();
                if (r != null && r.response != null && r.getResult()) {
                    // Writes the payload's string form to the Crashlytics log before passing it
                    // on, so it appears alongside any later crash report.
                    FirebaseCrashlytics.getInstance().log("getClientInfo response " + r.response);
                    callback.Success(r.response);
                } else
                    callback.fail(r == null || r.response == null ? "Нет информации о клиенте" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseClientInfo> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Unlike most methods here, transport failures also go through fail, carrying the throwable's
     * localized message; a null body gives an empty text.
     */
    public static void loadAppCompanySettings(String phone, BaseCallback<ApiResponseSettings.CurrencyHolder> callback) {
        service.getAppCompanySettings(phone, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseSettings>() {
            @Override
            public void onResponse(Call<ApiResponseSettings> call, Response<ApiResponseSettings> response) {
                ApiResponseSettings r = response.body();
                if (r != null && r.getResponse() != null && r.getResult()) {
                    // The currency code and symbol are saved to CurrencyPref before the callback
                    // runs, so code reacting to success already reads the new values.
                    // getCurrency() is used without a null check.
                    CurrencyPref.INSTANCE.setCode(r.getResponse().getCurrency().getCode());
                    CurrencyPref.INSTANCE.setSymbol(r.getResponse().getCurrency().getSymbol());
                    callback.success(r.getResponse());
                } else
                    callback.fail(r == null ? "" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseSettings> call, Throwable t) {
                callback.fail(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Balances come back only when body, payload and result true are all present. A missing body
     * or payload gives the fixed no-card-info text; a payload with result false gives the server
     * error.
     */
    public static void getBDriverBalances(String phone, final ICallbackClientCards callback) {
        service.getBDriverBalances(phone, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseClientCards>() {
            @Override
            public void onResponse(Call<ApiResponseClientCards> call, Response<ApiResponseClientCards> response) {
                ApiResponseClientCards r = response.body();
                if (r != null && r.getResponse() != null && r.getResult()) {
                    callback.Success(r.getResponse());
                } else
                    callback.fail(r == null || r.getResponse() == null ? "Нет информации о карте" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseClientCards> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Phone and customerId come from the caller rather than UserInfo. lat and lng are sent as
     * Double.toString text (55.75 becomes "55.75") and cannot be null, because toString is called
     * on them.
     */
    public static void getBStartWidgets(String phone, String customerId, Double lat, Double lng, final ICallbackWidgets callback) {
        service.getBStartWidgets(phone, customerId, lat.toString(), lng.toString()).enqueue(new Callback<ApiResponseWidgets>() {
            @Override
            public void onResponse(Call<ApiResponseWidgets> call, Response<ApiResponseWidgets> response) {
                ApiResponseWidgets r = response.body();
                if (r != null && r.getResponse() != null && r.getResult()) {
                    callback.Success(r.getResponse());
                } else
                    callback.fail(r == null || r.getResponse() == null ? "Нет информации о виджетах" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseWidgets> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Follows the same mapping as getBDriverBalances, with its own fixed no-link text for a
     * missing body or payload.
     */
    public static void getReferralInfo(String phone, final ICallbackReferralInfo callback) {
        service.getReferralInfo(phone, UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseReferralInfo>() {
            @Override
            public void onResponse(Call<ApiResponseReferralInfo> call, Response<ApiResponseReferralInfo> response) {
                ApiResponseReferralInfo r = response.body();
                if (r != null && r.getResponse() != null && r.getResult()) {
                    callback.Success(r.getResponse());
                } else
                    callback.fail(r == null || r.getResponse() == null ? "Нет информации о ссылке" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseReferralInfo> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * sum is sent as text. The customer id from UserInfo is passed second to the service, before
     * cardId. Success receives the created check payload; a missing body or payload gives the
     * fixed cannot-create-check text.
     */
    public static void createBClientCheck(String phone, String cardId, String sum, String clientPhone, final ICallbackCreateClientCheck callback) {
        service.createBClientCheck(phone, UserInfo.INSTANCE.getCustomerId(), cardId, sum, clientPhone).enqueue(new Callback<ApiResponseCreateClientCheck>() {
            @Override
            public void onResponse(Call<ApiResponseCreateClientCheck> call, Response<ApiResponseCreateClientCheck> response) {
                ApiResponseCreateClientCheck r = response.body();
                if (r != null && r.getResponse() != null && r.getResult()) {
                    callback.Success(r.getResponse());
                } else
                    callback.fail(r == null || r.getResponse() == null ? "Невозможно создать чек" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseCreateClientCheck> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Here the customer id is a parameter, while createBClientCheck and removeBClientCheck read it
     * from UserInfo. id selects the check to load.
     */
    public static void getBClientCheck(String phone, String customerId, String id, final ICallbackGetClientCheck callback) {
        service.getBClientCheck(phone, customerId, id).enqueue(new Callback<ApiResponseGetClientCheck>() {
            @Override
            public void onResponse(Call<ApiResponseGetClientCheck> call, Response<ApiResponseGetClientCheck> response) {
                ApiResponseGetClientCheck r = response.body();
                if (r != null && r.getResponse() != null && r.getResult()) {
                    callback.Success(r.getResponse());
                } else
                    callback.fail(r == null || r.getResponse() == null ? "Невозможно отобразить чек" : r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponseGetClientCheck> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Every unsuccessful reply, including a null body, gets the same fixed English text; the
     * server's error text is not passed on.
     */
    public static void removeBClientCheck(String phone, String checkId, final ICallbackRemoveClientCheck callback) {
        service.removeBClientCheck(phone, UserInfo.INSTANCE.getCustomerId(), checkId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null && r.getResult()) {
                    callback.Success();
                } else
                    callback.fail("remove Client Check Error");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Phone and customer id both come from UserInfo, so only a callback is needed. A missing
     * payload gives a fixed enter-the-amount text, a false result with a payload gives the server
     * error, and a null body gives an empty text.
     */
    public static void getTicketDescription(final ICallbackTicketDescription callback) {
        service.getTicketDescription(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<TicketDescription>() {
            @Override
            public void onResponse(Call<TicketDescription> call, Response<TicketDescription> response) {
                TicketDescription r = response.body();
                if (r != null) {
                    if (r.getResponse() != null && r.getResult())
                        callback.Success(r.getResponse());
                    else
                        callback.fail(r.getResponse() == null ? "Введите сумму запроса" : r.getError());
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<TicketDescription> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Unlike getClientParks, an empty list with result true counts as success. Only a missing list
     * gives the fixed empty-requisites text, whatever the result flag.
     */
    public static void getRequisites(final ICallbackRequisites callback) {
        service.getRequisites(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseGetRequisites>() {
            @Override
            public void onResponse(Call<ApiResponseGetRequisites> call, Response<ApiResponseGetRequisites> response) {
                ApiResponseGetRequisites r = response.body();
                if (r != null) {
                    boolean result = r.getResult();
                    List<ApiResponseGetRequisites.Requisites> reqs = r.response;
                    if (result && reqs != null) {
                        callback.Success(reqs);
                    } else
                        callback.fail(reqs == null ? "Список реквизитов пуст" : r.getError());
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetRequisites> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Follows the same mapping as getRequisites: an empty list with result true succeeds, and a
     * missing list gives a short fixed empty-list text.
     */
    public static void getPaymentTypes(final ICallbackPaymentTypes callback) {
        service.getPaymentTypes(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseGetPaymentTypes>() {
            @Override
            public void onResponse(Call<ApiResponseGetPaymentTypes> call, Response<ApiResponseGetPaymentTypes> response) {
                ApiResponseGetPaymentTypes r = response.body();
                if (r != null) {
                    boolean result = r.getResult();
                    List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes = r.response;
                    if (result && paymentTypes != null) {
                        callback.Success(paymentTypes);
                    } else
                        callback.fail(paymentTypes == null ? "Список пуст" : r.getError());
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetPaymentTypes> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * requisiteData is passed to the service as the JSONObject itself. The service receives
     * isDefault before name, the reverse of this method's parameter order, followed by the fixed
     * 1.70 argument.
     */
    public static void addRequisite(String requisiteType, String bankAccount, JSONObject requisiteData, String name, int isDefault, final ICallbackAddRequisite callback) {
        Call<ApiResponse> call = service.addRequisite(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), requisiteType, bankAccount, requisiteData, isDefault, name, "1.70");
        // Logs the customer id at error level through Timber on every call; the onResponse and
        // onFailure messages below use the same level.
        Timber.tag(TAG).e("addRequisite  UserInfo.INSTANCE.getCustomerId() " + UserInfo.INSTANCE.getCustomerId());
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Timber.tag(TAG).e("addRequisite  onResponse ");
                ApiResponse r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        Timber.tag(TAG).e("addRequisite  r.getResult() ");
                        // Success carries no data, so the caller must reload the requisites to see
                        // the new entry.
                        callback.success();
                    } else {
                        callback.fail(r.getError());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Timber.tag(TAG).e("addRequisite  onFailure " + t.toString());
                callback.error(t);
            }
        });
    }

    /**
     * Uses the same argument layout as addRequisite, with requisiteId inserted after the customer
     * id. Results map the same way: success without data, a false result to the server error, a
     * null body to an empty text.
     */
    public static void updateRequisiste(String requisiteId, String requisiteType, String bankAccount, JSONObject requisiteData, String name, int isDefault, final ICallbackAddRequisite callback) {
        Call<ApiResponse> call = service.updateRequisite(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), requisiteId, requisiteType, bankAccount, requisiteData, isDefault, name, "1.70");
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success();
                    } else {
                        callback.fail(r.getError());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Passes the whole reply object to success rather than an inner payload, so the callback reads
     * the limits from ApiResponseGetWithdrawLimits itself.
     */
    public static void getWithdrawLimits(String cardId, String requisiteId, final ICallbackGetLimits callback) {
        Call<ApiResponseGetWithdrawLimits> call = service.getWithdrawLimits(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), cardId, requisiteId);
        call.enqueue(new Callback<ApiResponseGetWithdrawLimits>() {
            @Override
            public void onResponse(Call<ApiResponseGetWithdrawLimits> call, Response<ApiResponseGetWithdrawLimits> response) {
                ApiResponseGetWithdrawLimits r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success(r);
                    } else {
                        callback.fail(r.getError());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetWithdrawLimits> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * amount is sent as text. As in getWithdrawLimits, the full reply goes to success, and reading
     * the preview fields is left to the callback.
     */
    public static void getWithdrawPreview(String cardId, String requisiteId, String amount, final ICallbackGeWithdrawPreview callback) {
        Call<ApiResponseGetWithdrawPreview> call = service.getWithdrawPreview(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), cardId, requisiteId, amount);
        call.enqueue(new Callback<ApiResponseGetWithdrawPreview>() {
            @Override
            public void onResponse(Call<ApiResponseGetWithdrawPreview> call, Response<ApiResponseGetWithdrawPreview> response) {
                ApiResponseGetWithdrawPreview r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success(r);
                    } else {
                        callback.fail(r.getError());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetWithdrawPreview> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Reuses ICallbackAddRequisite, so removal reports through the same success, fail and error
     * methods as adding and updating.
     */
    public static void removeRequisiste(String requisiteId, final ICallbackAddRequisite callback) {
        service.removeRequisite(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), requisiteId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success();
                    } else {
                        callback.fail(r.getError());
                    }
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Sends only the customer id. On result true, the fields and the auto-registration flag go
     * straight through, without the null-value filtering that the JSONArray overload applies. A
     * false result and a null body both give an empty fail text, and the server error is dropped.
     */
    public static void getRegistrationFields(final ICallbackRegistrationFields callback) {
        service.getRegistrationFields(UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseGetRegistrationFields>() {
            @Override
            public void onResponse(Call<ApiResponseGetRegistrationFields> call, Response<ApiResponseGetRegistrationFields> response) {
                ApiResponseGetRegistrationFields r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.Success(r.response.fields, r.response.isAutoRegistration());
                    } else
                        callback.fail("");
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetRegistrationFields> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Sends the current data array along with the customer id and delivers the returned fields the
     * same way as the overload above, after one cleanup step.
     */
    public static void getRegistrationFields(JSONArray data, final ICallbackRegistrationFields callback) {

        service.getRegistrationFields(UserInfo.INSTANCE.getCustomerId(), data).enqueue(new Callback<ApiResponseGetRegistrationFields>() {
            @Override
            public void onResponse(Call<ApiResponseGetRegistrationFields> call, Response<ApiResponseGetRegistrationFields> response) {
                ApiResponseGetRegistrationFields r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        // Before delivery, null entries are removed from each field's values array
                        // and the field is given the filtered array. Values ["A", null, "B"]
                        // become ["A", "B"]; a field whose values is null stays null.
                        for (ApiResponseGetRegistrationFields.Field f : r.response.fields) {
                            if (f.values != null) {
                                f.values = Arrays.stream(f.values).filter(Objects::nonNull).toArray(String[]::new);
                            }
                        }
                        callback.Success(r.response.fields, r.response.isAutoRegistration());
                    } else
                        callback.fail("");
                } else
                    callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetRegistrationFields> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Only data is sent, with no phone or customer id. A null body gives a fixed
     * something-went-wrong text and returns early; otherwise result true calls Success and false
     * passes on the server error.
     */
    public static void validateRegistration(JSONArray data, final ICallbackValidateRegistration callback) {
        service.validateRegistration(data).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r == null) {
                    callback.fail("Что-то пошло не так");
                    return;
                }
                if (r.getResult()) {
                    callback.Success();
                } else
                    callback.fail(r.getError());
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Each file becomes one part named after the file itself, and data goes as its
     * JSONArray.toString text in a form-typed part. An empty files list sends no file parts; files
     * and data cannot be null, since both are dereferenced.
     */
    public static void processBRegistration(String phone, JSONArray data, List<File> files, final ICallbackRegistrationGetAutoReg callback) {
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        for (File file : files) {
            fileParts.add(prepareFilePart(file.getName(), file));
        }
        service.processBRegistration(phone, createPartFromString(data.toString()), fileParts).enqueue(new Callback<ApiResponseRegistrationGetAutoReg>() {
            @Override
            public void onResponse(Call<ApiResponseRegistrationGetAutoReg> call, Response<ApiResponseRegistrationGetAutoReg> response) {
                ApiResponseRegistrationGetAutoReg r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.Success(r.getResponse());
                    } else
                        callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseRegistrationGetAutoReg> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * The body gets MultipartBody.FORM, which is multipart/form-data, as its media type;
     * processBRegistration uses it for the registration data part.
     */
    private static RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(MultipartBody.FORM, descriptionString);
    }

    private static MultipartBody.Part prepareFilePart(String partName, File file) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * Sends data with the phone from UserInfo but no customer id. Results map as in
     * validateRegistration, except that a null body gives an empty text.
     */
    public static void validateContract(JSONArray data, final ICallbackValidateRegistration callback) {
        service.validateContract(data, UserInfo.INSTANCE.getPhone()).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.Success();
                    } else
                        callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    public static void processAgentContract(String fields, String contractId, List<File> files, final ICallbackAddRequisite callback) {
        Call<ApiResponse> apiResponseCall;
        // An empty files list selects processContract, which sends only phone, customer id, fields
        // and contractId. Otherwise processAgentContract also sends one part per file. Both calls
        // return an ApiResponse, which is handled the same way below.
        if (files.isEmpty()) {
            apiResponseCall = service.processContract(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), fields, contractId);
        } else {

            List<MultipartBody.Part> fileParts = new ArrayList<>();
            for (File file : files) {
                fileParts.add(prepareFilePart(file.getName(), file));
            }
            apiResponseCall = service.processAgentContract(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), fields, contractId, fileParts);
        }
        apiResponseCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success();
                    } else
                        callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Sends no user data. On result true, only the url string from the response block reaches the
     * callback.
     */
    public static void getInfoUrl(final ICallbackInfoUrl callback) {
        service.getInformationUrl().enqueue(new Callback<ApiResponseInfoUrl>() {
            @Override
            public void onResponse(Call<ApiResponseInfoUrl> call, Response<ApiResponseInfoUrl> response) {
                ApiResponseInfoUrl r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.Success(r.response.url);
                    } else
                        callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseInfoUrl> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Sends the push token with the phone and customer id from UserInfo. A successful result calls
     * nothing on the callback; only a false result (server error), a null body (empty text) or a
     * transport failure reaches it.
     */
    public static void registerClientPushToken(String token, final ICallbackBase callback) {
        service.registerClientPushToken(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), token).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse r = response.body();
                if (r != null) {
                    if (!r.getResult()) callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * A false result and a missing list both go to fail with the server's error text, with no
     * fixed fallback. A null body gives an empty text.
     */
    public static void getNews(final ICallbackNews callback) {
        service.getNews(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseNews>() {
            @Override
            public void onResponse(Call<ApiResponseNews> call, Response<ApiResponseNews> response) {
                ApiResponseNews r = response.body();
                if (r != null) {
                    if (r.getResult() && r.response != null) {
                        callback.Success(r.response);
                    } else callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseNews> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Sends a logout for the phone and customer id held in UserInfo and returns at once. Both
     * handlers are empty, so the outcome is not reported anywhere.
     */
    public static void userLogout() {
        service.userLogout(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Loads data for contractId; on result true the response block is passed to success unchanged.
     */
    public static void getAgentContractData(String contractId, final ICallbackContractData callback) {

        service.getAgentContractData(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), contractId).enqueue(new Callback<ApiResponseContractData>() {
            @Override
            public void onResponse(Call<ApiResponseContractData> call, Response<ApiResponseContractData> response) {
                ApiResponseContractData r = response.body();
                if (r != null) {
                    if (r.getResult()) {
                        callback.success(r.response);
                    } else callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseContractData> call, Throwable t) {

                // Transport failures are also logged through Timber at error level with their
                // localized message before being passed to error.
                Timber.tag(TAG).e("CONTRACT_DATA ERROR: " + t.getLocalizedMessage());
                callback.error(t);
            }
        });
    }

    /**
     * Sends no user data. Success needs result true and a response block, and delivers its url;
     * otherwise fail gets the server error, or an empty text for a null body.
     */
    public static void getCustomerContacts(ICallbackGetContactsUrl callback) {
        service.getContactsUrl().enqueue(new Callback<ApiResponseGetContactsUrl>() {
            @Override
            public void onResponse(Call<ApiResponseGetContactsUrl> call, Response<ApiResponseGetContactsUrl> response) {
                ApiResponseGetContactsUrl r = response.body();
                if (r != null) {
                    if (r.getResult() && r.response != null) {
                        callback.success(r.response.url);
                    } else callback.fail(r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseGetContactsUrl> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * A missing payload gives an empty fail text; a payload with result false gives the server
     * error.
     */
    public static void getReferralPeriods(ICallbackReferralPeriods callback) {
        service.getReferralPeriods(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId()).enqueue(new Callback<ApiResponseReferralPeriods>() {
            @Override
            public void onResponse(Call<ApiResponseReferralPeriods> call, Response<ApiResponseReferralPeriods> response) {
                ApiResponseReferralPeriods r = response.body();
                if (r != null) {
                    if (r.getResponse() != null && r.getResult()) {
                        callback.Success(r.getResponse());
                    } else
                        callback.fail(r.getResponse() == null ? "" : r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseReferralPeriods> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * dateFrom and dateTo are sent as text exactly as the caller formats them; the same result
     * mapping as getReferralPeriods applies.
     */
    public static void getReferralHistoryByPeriod(String dateFrom, String dateTo, ICallbackReferralHistoryByPeriod callback) {
        service.getReferralHistoryByPeriod(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), dateFrom, dateTo).enqueue(new Callback<ApiResponseReferralHistoryByPeriod>() {
            @Override
            public void onResponse(Call<ApiResponseReferralHistoryByPeriod> call, Response<ApiResponseReferralHistoryByPeriod> response) {
                ApiResponseReferralHistoryByPeriod r = response.body();
                if (r != null) {
                    if (r.getResponse() != null && r.getResult()) {
                        callback.Success(r.getResponse());
                    } else
                        callback.fail(r.getResponse() == null ? "" : r.getError());
                } else callback.fail("");
            }

            @Override
            public void onFailure(Call<ApiResponseReferralHistoryByPeriod> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * A null body and a missing payload both end in EMPTY_DATA_MESSAGE, which asks the user to
     * contact support. lat and lng are sent as Double.toString text and cannot be null.
     */
    public static void getAppPages(Double lat, Double lng, ICallbackGetAppPages callback) {
        service.getAppPages(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getCustomerId(), lat.toString(), lng.toString()).enqueue(new Callback<ApiResponseGetAppPages>() {
            @Override
            public void onResponse(Call<ApiResponseGetAppPages> call, Response<ApiResponseGetAppPages> response) {
                ApiResponseGetAppPages r = response.body();
                if (r != null) {
                    if (r.getResponse() != null && r.getResult()) {
                        callback.Success(r.getResponse());
                    } else callback.fail(r.getResponse() == null ? EMPTY_DATA_MESSAGE : r.getError());
                } else callback.fail(EMPTY_DATA_MESSAGE);
            }

            @Override
            public void onFailure(Call<ApiResponseGetAppPages> call, Throwable t) {
                callback.error(t);
            }
        });
    }

    /**
     * Result type of getAuthScenario. SMS is also the fallback for every unclear or failed reply.
     */
    public enum AuthScenario {CALL, SMS}
}
