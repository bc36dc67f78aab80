/*
 * Loads the client checks from ChecksRepo as soon as the view model is created and turns the
 * outcome into CashCheckListViewState through updateState. Until that happens, both fields keep
 * their Loading defaults.
 */
package cards.baranka.presentation.screens.cash

import cards.baranka.data.repo.ChecksRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CashCheckListViewModel(val checksRepo: ChecksRepo) : BaseViewModel<CashCheckListViewState>(CashCheckListViewState()) {

    init {
        refresh()
    }

    fun refresh() {
        scope.launch {
            withContext(Dispatchers.IO) {
                val result = checksRepo.getBClientChecks()
                result.onSuccess { rest ->
                    updateState {
                        // A reply with result true fills both fields, possibly with null data.
                        // Otherwise the list is Empty and the pretext is an Error carrying the
                        // server's message, or an empty one when the reply has none.
                        if (rest.result) {
                            state.copy(checks = Resource.Success(rest.response?.items), pretext = Resource.Success(rest.response?.pretext))
                        } else {
                            state.copy(checks = Resource.Empty, pretext = Resource.Error(rest.error.orEmpty()))
                        }
                    }
                }
                result.onFailure {
                    // A thrown failure goes to handleError on the main dispatcher and leaves an
                    // Error with an empty message.
                    withContext(Dispatchers.Main) {
                        it.handleError()
                        updateState {
                            state.copy(checks = Resource.Empty, pretext = Resource.Error(""))
                        }
                    }
                }
            }
        }
    }
}
