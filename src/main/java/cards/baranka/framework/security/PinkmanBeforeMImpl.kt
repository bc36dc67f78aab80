package cards.baranka.framework.security

import cards.baranka.data.local.UserInfo

/**
 * Keeps the hash in UserInfo.pinCode.
 */
class PinkmanBeforeMImpl(private val prefs: UserInfo) : Pinkman {
    override fun createPin(pin: String) {
        prefs.pinCode = pinHash(pin)
    }

    override fun isValidPin(pin: String): Boolean = prefs.pinCode == pinHash(pin)

    override fun isPinSet(): Boolean = prefs.pinCode != null

    override fun removePin() {
        prefs.pinCode = null
    }
}
