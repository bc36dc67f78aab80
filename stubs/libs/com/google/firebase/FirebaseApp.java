// Plain stand-in for Firebase (com.google.firebase), a Google service that cannot start here:
// there is no Google services configuration and no Google Play services. Only the members the
// app calls; it keeps nothing and sends nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
