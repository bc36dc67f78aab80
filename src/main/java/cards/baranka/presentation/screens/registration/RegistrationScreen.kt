package cards.baranka.presentation.screens.registration

private const val DISABLED_VALUE = "0"

private const val CITY_MOBIL_ID = "14"
