package cards.baranka.framework.security

import java.security.MessageDigest

/**
 * Keeps the PIN code of the app; only its hash is stored.
 */
interface Pinkman {
    fun createPin(pin: String)
}

internal fun pinHash(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
