/*
 * Persists the nullable currency code and symbol as Kotpref preferences.
 */
package cards.baranka.data.local

import com.chibatching.kotpref.KotprefModel

object CurrencyPref : KotprefModel() {

    var code by nullableStringPref()
    var symbol by nullableStringPref()

}
