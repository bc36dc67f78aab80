package cards.baranka.presentation.screens

import androidx.lifecycle.Observer

import cards.baranka.framework.Resource
import cards.baranka.presentation.screens.main.MainViewState

/**
 * When the update of a card's balance has finished, the dashboard loads the balances again.
 */
internal class ViewStateObserver(private val screen: StartScreen) : Observer<MainViewState> {
    override fun onChanged(state: MainViewState) {
        if (state.lastCardId != null && state.cardBalance !is Resource.Loading && screen.isAdded) {
            screen.refreshBalance()
        }
    }
}
