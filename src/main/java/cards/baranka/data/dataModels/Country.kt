package cards.baranka.data.dataModels

data class Country(
    val countryId: Int = 0,
    val countryName: String? = null,
    val phoneCode: String? = null,
    val maxLength: Int = 0,
    val sort: Int = 0
)
