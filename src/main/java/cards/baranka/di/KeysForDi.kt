/*
 * Holds compile-time string constants shared as dependency names.
 */
package cards.baranka.di

object KeysForDi {
    const val JUMP_CLIENT = "jumpTaxiClient"
    const val JUMP_HEADER = "jumpTaxiHeader"
    const val JUMP_RETROFIT = "jumpTaxiRetrofit"

    const val LOGGING = "logging"
}
