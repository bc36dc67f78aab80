/*
 * Forwards Timber calls to Crashlytics as log lines, but only at INFO or ERROR priority and only
 * when a tag is present. A throwable adds an extra line with its message and cause; all other
 * calls are dropped.
 */
package cards.baranka.utility

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import timber.log.Timber

class FirebaseLogTree : Timber.Tree() {

    private val firebaseCrashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.INFO || priority == Log.ERROR) {
            tag?.let {
                if (t != null) {
                    firebaseCrashlytics.log("ERROR: " + t.localizedMessage + " " + t.cause)
                }
                firebaseCrashlytics.log("DATA: $message")
            }
        }
    }
}
