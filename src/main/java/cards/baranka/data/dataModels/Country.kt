/*
 * A selectable country: its name, its dialing code, and maxLength, the exact digit count
 * AuthorizeActivity requires.
 */
package cards.baranka.data.dataModels

data class Country(
    val countryName: String? = null,
    val phoneCode: String? = null,
    val maxLength: Int = 0
)
