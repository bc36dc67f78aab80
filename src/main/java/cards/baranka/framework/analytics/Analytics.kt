/*
 * Top-level helpers that send named events to AppMetrica, Amplitude and Firebase Analytics.
 * reportAppEvent fans one event out to all three with no parameters. The Amplitude and Firebase
 * helpers also accept an optional parameter map.
 */
package cards.baranka.framework.analytics

import android.os.Bundle
import cards.baranka.JumpApplication
import com.amplitude.api.Amplitude
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica
import org.json.JSONObject

/**
 * Sends the event to every analytics service.
 */
fun reportAppEvent(event: String) {
    reportYmEvent(event)
    sendAmplitudeEvent(event)
    reportFirebaseEvent(event)
}

fun reportYmEvent(event: String) {
    YandexMetrica.reportEvent(event)
}

@JvmOverloads
fun sendAmplitudeEvent(event: String, params: Map<String, String>? = null) {
    // The map is wrapped as a JSONObject of event properties; without one, null is passed.
    Amplitude.getInstance().logEvent(event, params?.let { JSONObject(it) })
}

@JvmOverloads
fun reportFirebaseEvent(event: String, params: Map<String, Any>? = null) {
    val bundle = Bundle()
    // Int, Long and Double keep their Bundle types; any other value is stored as text, so a
    // Boolean true becomes "true".
    params?.forEach { (key, value) ->
        when (value) {
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    // The application context serves here, so no screen has to exist to log an event.
    FirebaseAnalytics.getInstance(JumpApplication.applicationContext).logEvent(event, bundle)
}
