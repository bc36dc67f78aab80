/*
 * Persists latitude and longitude as string preferences through KotprefModel.
 */
package cards.baranka.data.dataModels

import com.chibatching.kotpref.KotprefModel

object Coordinates : KotprefModel() {
    var latitude by stringPref()
    var longitude by stringPref()
}
