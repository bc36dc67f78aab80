/*
 * Settings wrapper whose auth part holds the agreement text; either part may be null.
 */
package cards.baranka.data.dataModels

data class AppSettingsWrapper(val auth: AuthData? = null)
