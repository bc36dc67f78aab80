/*
 * Wraps exactly one ApiError under a property that cannot be null.
 */
package cards.baranka.data.dataModels

data class ApiErrorWrapper(val error: ApiError)
