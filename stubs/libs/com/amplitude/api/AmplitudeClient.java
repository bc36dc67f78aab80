// Plain stand-in for Amplitude's client (see Amplitude).
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AmplitudeClient {
    /**
     * Ignores both arguments, whereas the real client sets up its storage and session with them.
     */
    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    public AmplitudeClient setLogLevel(int logLevel) {
        return this;
    }

    /**
     * Only logs the event; the real client stores it and uploads it to Amplitude's servers.
     */
    public void logEvent(String eventType, JSONObject eventProperties) {
        Log.i("Amplitude", eventType + " " + eventProperties);
    }
}
