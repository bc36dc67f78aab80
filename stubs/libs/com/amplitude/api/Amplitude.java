// Plain stand-in for Amplitude, an analytics service that cannot start here (placeholder key, no
// network). Events go to the device log. Only the members the app calls.
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
