/*
 * Generic answer contract with a result flag, optional error text and an optional typed payload,
 * all read through methods.
 */
package cards.baranka.data.dataModels.api

interface ApiResponseBase<T> {
    fun result(): Boolean

    fun error(): String?

    fun response(): T?
}
