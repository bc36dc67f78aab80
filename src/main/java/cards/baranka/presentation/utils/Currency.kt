/*
 * Reads the currency sign anew from getCurrency on every access, with nothing cached.
 */
package cards.baranka.presentation.utils

val currency: CharSequence
    get() = getCurrency()
