/*
 * Holds the agreementContent text of the settings; it is null when absent.
 */
package cards.baranka.data.dataModels

data class AuthData(val agreementContent: String? = null)
