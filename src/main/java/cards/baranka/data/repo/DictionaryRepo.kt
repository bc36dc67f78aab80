package cards.baranka.data.repo

import cards.baranka.data.dataModels.DictionariesRes
import cards.baranka.data.dataModels.DictionaryItemRes
import cards.baranka.data.server.DictionaryApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DictionaryRepo {
    interface DataCallback<T> {
        fun onFailure(throwable: Throwable)
        fun onSuccess(data: T?)
    }

    private val dictionaryApi: DictionaryApi = DictionaryApi.init()

    fun getBankInfo(callback: DataCallback<DictionaryItemRes?>) {
        dictionaryApi.getDictionaries().enqueue(object : Callback<DictionariesRes> {
            override fun onResponse(
                call: Call<DictionariesRes>,
                response: Response<DictionariesRes>
            ) {
                val res = response.body()
                // Takes the first dictionary entry whose sbpBanks is non-null. An error HTTP
                // status has no body, so it also reaches onSuccess with null.
                callback.onSuccess(res?.data?.firstOrNull { it.sbpBanks != null }?.sbpBanks)
            }

            override fun onFailure(call: Call<DictionariesRes>, t: Throwable) {
                // Called only when no response arrives, such as a network or conversion error.
                callback.onFailure(t)
            }
        })
    }
}
