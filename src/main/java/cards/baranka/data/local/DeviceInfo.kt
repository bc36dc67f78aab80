/*
 * Persists the device identifier as a Kotpref string preference.
 */
package cards.baranka.data.local

import com.chibatching.kotpref.KotprefModel

object DeviceInfo : KotprefModel() {
    //Сохраняемый идентификатор устройства
    var deviceId by stringPref()
}
