/*
 * Wraps the app-settings API reply as an ApiResponseBase, exposing its result flag, error text and
 * payload.
 */
package cards.baranka.data.dataModels.api

import cards.baranka.data.dataModels.AppSettingsWrapper

class ApiResponseAppSettings(
    private val result: Boolean?,
    private val error: String?, //nullable
    private val response: AppSettingsWrapper?,//nullable
) : ApiResponseBase<AppSettingsWrapper> {

    /**
     * A missing result flag counts as failure and returns false.
     */
    override fun result() = result ?: false

    override fun error(): String? = error

    override fun response(): AppSettingsWrapper? = response

}
