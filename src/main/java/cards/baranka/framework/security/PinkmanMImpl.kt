package cards.baranka.framework.security

import android.content.Context

/**
 * Keeps the hash in the app's private preferences.
 */
class PinkmanMImpl(context: Context) : Pinkman {
    private val prefs = context.getSharedPreferences("pinkman", Context.MODE_PRIVATE)

    override fun createPin(pin: String) {
        prefs.edit().putString("pin", pinHash(pin)).apply()
    }
}
