/*
 * Holds an error reply whose title, detail, event and fields are declared non-null strings.
 */
package cards.baranka.data.dataModels

data class ApiResponseJpromo(val error: Error) {
    data class Error(val title: String, val detail: String, val event: String, val fields: String)
}
