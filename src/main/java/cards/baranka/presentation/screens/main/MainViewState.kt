package cards.baranka.presentation.screens.main

import cards.baranka.framework.Resource

/**
 * Starts in Loading with no card until updateCard sets both fields.
 */
data class MainViewState(
    val cardBalance: Resource<String> = Resource.Loading,
    var lastCardId: String? = null
)
