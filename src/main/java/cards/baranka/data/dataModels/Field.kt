/*
 * Pairs a field name with the list of messages attached to it.
 */
package cards.baranka.data.dataModels

data class Field(val field: String, val messages: List<String>)
