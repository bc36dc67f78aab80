package cards.baranka.presentation.screens

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits once the agent contract has been signed.
 */
object ContractResult {
    val flow = MutableSharedFlow<Unit>()
}
