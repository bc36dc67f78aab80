package cards.baranka.data.server

/**
 * The one setting for the API address. When override is set (before the app starts, for example
 * to "http://127.0.0.1:8080/"), every client talks to it; otherwise each keeps its given address.
 */
object ApiAddress {
    @JvmStatic
    var override: String? = System.getProperty("api.url")

    /**
     * override followed by path, or defaultUrl when there is no override.
     */
    @JvmStatic
    @JvmOverloads
    fun baseUrl(defaultUrl: String, path: String = ""): String = override?.let { it + path } ?: defaultUrl
}
