/*
 * Sets up process-wide services once in onCreate: preferences, the Pinkman implementation,
 * Firebase, metrics, TaxiApi, logging, AppsFlyer, Koin modules and an ANR watchdog. It stores a
 * random device id on first launch and exposes itself through the companion's instance. A
 * background coroutine then clears Glide's disk cache once a deadline stored in IconCachePref has
 * passed, and moves that deadline 52 hours ahead.
 */
package cards.baranka

import android.content.Context
import android.os.Build

import androidx.multidex.MultiDexApplication

import cards.baranka.data.local.DeviceInfo
import cards.baranka.data.local.IconCachePref
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.di.applicationModule
import cards.baranka.di.networkModule
import cards.baranka.di.repositoryModule
import cards.baranka.di.viewModelModule
import cards.baranka.framework.security.Pinkman
import cards.baranka.framework.security.PinkmanBeforeMImpl
import cards.baranka.framework.security.PinkmanMImpl
import cards.baranka.presentation.screens.registration.DatePickerFragment
import cards.baranka.utility.FirebaseLogTree

import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.gsonpref.gson
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import timber.log.Timber

open class JumpApplication : MultiDexApplication() {
    /**
     * Assigned in onCreate, and reading it before then throws because it is lateinit.
     */
    lateinit var pinkMan: Pinkman
    /**
     * This IO-dispatcher scope is never cancelled, so the cache check it runs can outlive any
     * screen.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    val datePickerFlow = DatePickerFragment.DateFlow()

    override fun onCreate() {
        super.onCreate()

        // Runs before any of the preference objects below are read or written.
        Kotpref.init(this)

        pinkMan = createPinkman(this, UserInfo)
        FirebaseApp.initializeApp(this)
        // A new id is made only when none is stored, so it stays the same across launches.
        if (DeviceInfo.deviceId.isEmpty()){
            DeviceInfo.deviceId = UUID.randomUUID().toString()
        }
        // Once this is set, the companion's applicationContext getter stops throwing.
        instance = this
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APP_METRICA_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
        Kotpref.gson = Gson()
        TaxiApi.initApiService()

        Timber.plant(FirebaseLogTree())

        // AppsFlyer
        AppsFlyerLib.getInstance().init("null",null,this)
        AppsFlyerLib.getInstance().start(this)

        startKoin {
            androidContext(this@JumpApplication)
            modules(arrayListOf(applicationModule, viewModelModule, repositoryModule, networkModule))
        }

        // ANR listener
        ANRWatchDog().setANRListener { error -> Timber.tag("ANR").e(error) }.start()

        // Glide requires clearDiskCache to run off the main thread, which is why the whole check
        // runs in this IO scope.
        coroutineScope.launch {
            val nextDateString = IconCachePref.nextDate
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            // An empty value means no deadline is stored yet, so one is saved and nothing is
            // cleared.
            if (nextDateString.isNotEmpty()) {
                // The string must match the pattern that saveCacheRemoveDate writes, or parse
                // throws.
                val nextDate = LocalDateTime.parse(nextDateString, formatter)
                val now = LocalDateTime.now()
                if (now > nextDate) {
                    // Очищаем кэш на диске
                    saveCacheRemoveDate(formatter)
                    Glide.get(this@JumpApplication).clearDiskCache()
                }
            } else {
                saveCacheRemoveDate(formatter)
            }
        }
    }

    // Schedules the next disk cache cleanup 52 hours from now
    private fun saveCacheRemoveDate(formatter: DateTimeFormatter) {
        // Times are kept to the minute, so a call at 10:30 stores 14:30 two days later.
        val nearestDate = LocalDateTime.now().plusHours(52)
        IconCachePref.nextDate = nearestDate.format(formatter)
    }

    companion object {

        @get:Synchronized
        lateinit var instance: JumpApplication
            private set

        /**
         * This throws UninitializedPropertyAccessException if it is read before onCreate assigns
         * instance.
         */
        val applicationContext: Context
            get() = instance.applicationContext
    }
}

private fun createPinkman(context: Context, prefs: UserInfo): Pinkman {
    // API 23 and above get the Context-based implementation, and older devices get the one built
    // from UserInfo.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PinkmanMImpl(context)
    } else {
        PinkmanBeforeMImpl(prefs)
    }
}
