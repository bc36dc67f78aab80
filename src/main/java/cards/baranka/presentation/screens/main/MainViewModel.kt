/*
 * Fetches a card's balance and publishes it through the view state. updateCard calls the
 * repository on the IO dispatcher. A success with a balance becomes Resource.Success, while a
 * missing balance or a failed call becomes Resource.Error with an empty message. Both outcomes
 * record the requested card as lastCardId.
 */
package cards.baranka.presentation.screens.main

import cards.baranka.data.repo.MainRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError
import io.nlopez.smartlocation.SmartLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(val mainRepo: MainRepo, val location: SmartLocation) : BaseViewModel<MainViewState>(
    MainViewState()
) {


    fun updateCard(cardId: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                mainRepo.updateCardBalance(cardId).apply {
                    onSuccess {
                        val balance = it.response?.balance
                        updateState {
                            // A response without a balance is treated the same as a failed call.
                            state.copy(
                                cardBalance = if (balance != null) Resource.Success(balance) else Resource.Error(
                                    ""
                                ), lastCardId = cardId
                            )
                        }
                    }
                    onFailure {
                        // The failure branch handles the error and updates state on the main
                        // dispatcher, while the success branch updates state from IO.
                        withContext(Dispatchers.Main) {
                            it.handleError()
                            updateState {
                                state.copy(cardBalance = Resource.Error(""), lastCardId = cardId)
                            }
                        }
                    }
                }
            }
        }
    }
}
