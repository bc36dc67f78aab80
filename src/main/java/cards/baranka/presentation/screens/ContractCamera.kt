package cards.baranka.presentation.screens

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits when a photo for the contract has been chosen.
 */
object ContractCamera {
    val flow = MutableSharedFlow<Unit>()
}
