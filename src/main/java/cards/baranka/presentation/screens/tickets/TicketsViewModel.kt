package cards.baranka.presentation.screens.tickets

import cards.baranka.data.repo.TicketsRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TicketsViewModel(val ticketsRepo: TicketsRepo) : BaseViewModel<ClientTicketsViewState>(ClientTicketsViewState()) {

    init {
        // Tickets are fetched as soon as the model is created.
        refresh()
    }

     fun refresh() {
        scope.launch {
            withContext(Dispatchers.IO) {
                val result = ticketsRepo.getClientTickets()
                result.onSuccess { rest ->
                    updateState {
                        // A missing response still yields Success, wrapping null items and
                        // pretext; a refusal carries the server's text as the pretext error.
                        if (rest.result) state.copy(tickets = Resource.Success(rest.response?.items), pretext = Resource.Success(rest.response?.pretext))
                        else state.copy(tickets = Resource.Empty, pretext = Resource.Error(rest.error ?: ""))
                    }
                }
                result.onFailure {
                    // Errors are reported and shown on the main thread
                    withContext(Dispatchers.Main) {
                        it.handleError()
                        updateState {
                            // Failure leaves tickets Empty and only pretext carries the error,
                            // with an empty message.
                            state.copy(tickets = Resource.Empty, pretext = Resource.Error(""))
                        }
                    }
                }
            }
        }
    }

}
