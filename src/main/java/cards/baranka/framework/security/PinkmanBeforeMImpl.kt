/*
 * Pinkman that stores the SHA-256 hex digest of the PIN in UserInfo.pinCode.
 */
package cards.baranka.framework.security

import cards.baranka.data.local.UserInfo

/**
 * Keeps the hash in UserInfo.pinCode.
 */
class PinkmanBeforeMImpl(private val prefs: UserInfo) : Pinkman {
    override fun createPin(pin: String) {
        prefs.pinCode = pinHash(pin)
    }
}
