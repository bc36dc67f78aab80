/*
 * Carries an error's title, detail, event and field list, and renders the title and detail as a
 * two-line message.
 */
package cards.baranka.data.dataModels

class ApiError(val title: String?, val detail: String? = null, val event: String? = null, val fields: List<Field>? = null) {

    override fun toString(): String {
        // A null title falls back to a fixed server-error text, and a null detail leaves the
        // second line empty.
        return "${title ?: "Произошла ошибка на сервере"}\n${detail ?: ""}"
    }
}
