/*
 * Registers one RetrofitRunner and three repositories as Koin singletons, so every injection point
 * shares the same instances.
 */
package cards.baranka.di

import cards.baranka.data.repo.ChecksRepo
import cards.baranka.data.repo.MainRepo
import cards.baranka.data.repo.TicketsRepo
import cards.baranka.data.server.RetrofitRunner
import org.koin.dsl.module

val repositoryModule = module {
    single { RetrofitRunner() }
    // Each get() resolves its argument by parameter type from the loaded modules.
    single { MainRepo(get(), get()) }
    single { TicketsRepo(get(), get()) }
    single { ChecksRepo(get(), get()) }
}
