package cards.baranka.data.local

import com.chibatching.kotpref.KotprefModel

//Дата следующего обновления кэша иконок
object IconCachePref : KotprefModel() {
    /**
     * Kept as text, so callers must parse it before comparing dates.
     */
    var nextDate by stringPref()
}
