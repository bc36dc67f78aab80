/*
 * Parses a countries reply whose list sits under response.countries, as in RESPONSE_STRING;
 * getCountries unwraps that list and toString prints both levels.
 */
package cards.baranka.data.dataModels

class ApiResponseGetCountries : ApiResponse() {

    override fun toString(): String {
        // Calls getCountries, so printing an instance without a response also throws.
        return "ApiResponseGetCountries(response=$response, countries=${getCountries()})"
    }

    private var response: ResponseGetCountries? = null
    /**
     * Throws NullPointerException when response is null, for example after a reply lacking the
     * response object.
     */
    fun getCountries(): List<Country>? {
        return response!!.countries
    }

    /**
     * Этот класс для парсинга массива стран, которые пришли в ответе
     */
    private inner class ResponseGetCountries {
        var countries: List<Country>? = null
    }

    companion object {
        /**
         * Пример ответа в виде текста
         */
        const val RESPONSE_STRING = """
            {"result":true,"error":"","error_type":null,"response":{"countries":[{"countryId":4,"countryName":"Россия","phoneCode":"7","maxLength":10,"sort":5},{"countryId":9,"countryName":"Казахстан","phoneCode":"7","maxLength":10,"sort":15}]}}
        """
    }
}
