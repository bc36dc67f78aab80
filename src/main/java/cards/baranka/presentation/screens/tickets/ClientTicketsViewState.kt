/*
 * Carries the tickets screen state, a ticket list and a pretext that both start as Loading.
 */
package cards.baranka.presentation.screens.tickets

import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.framework.Resource

/**
 * The view model replaces both fields through copy once each refresh succeeds or fails.
 */
data class ClientTicketsViewState(
    val tickets : Resource<List<ClientTicketsRest.Response.Item>> = Resource.Loading,
    val pretext :Resource<String> = Resource.Loading
)
