/*
 * Declares a Koin module of lazily created singletons built from the Android application context.
 */
package cards.baranka.di

import cards.baranka.framework.ErrorHandlerLocal
import cards.baranka.framework.ResourceManager
import io.nlopez.smartlocation.SmartLocation
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val applicationModule = module {
    single { ResourceManager(androidContext()) }
    single { SmartLocation.with(androidContext()) }
    // The get() call resolves the constructor argument by type from the Koin graph.
    single { ErrorHandlerLocal(get()) }
}
