package cards.baranka.framework.security

import android.content.Context

/**
 * Keeps the hash in the app's private preferences.
 */
class PinkmanMImpl(context: Context) : Pinkman {
    private val prefs = context.getSharedPreferences("pinkman", Context.MODE_PRIVATE)

    override fun createPin(pin: String) {
        prefs.edit().putString(KEY, pinHash(pin)).apply()
    }

    override fun isValidPin(pin: String): Boolean = prefs.getString(KEY, null) == pinHash(pin)

    override fun isPinSet(): Boolean = prefs.contains(KEY)

    override fun removePin() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "pin"
    }
}
