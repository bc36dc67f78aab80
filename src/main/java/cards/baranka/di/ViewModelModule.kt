/*
 * Registers Koin view model factories for the four screens. Each view model is built with its
 * repository or location provider, resolved from the Koin graph when the view model is created.
 */
package cards.baranka.di

import cards.baranka.data.repo.ChecksRepo
import cards.baranka.data.repo.MainRepo
import cards.baranka.data.repo.TicketsRepo
import cards.baranka.presentation.screens.cash.CashCheckListViewModel
import cards.baranka.presentation.screens.main.MainViewModel
import cards.baranka.presentation.screens.registration.RegistrationViewModel
import cards.baranka.presentation.screens.tickets.TicketsViewModel
import io.nlopez.smartlocation.SmartLocation
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    // Koin throws when this view model is created if either a MainRepo or a SmartLocation binding
    // is missing from the graph.
    viewModel { MainViewModel(get<MainRepo>(), get<SmartLocation>()) }
    viewModel { RegistrationViewModel() }
    viewModel {TicketsViewModel(get<TicketsRepo>())}
    viewModel {CashCheckListViewModel(get<ChecksRepo>())}
}
