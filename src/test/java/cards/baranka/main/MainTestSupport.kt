/*
 * Shared helpers for the main-screen tests. waitFor drives the main looper until a condition
 * holds, and logIn resets StandIn.server and fills UserInfo as a login would. openDashboard builds
 * MainActivity and waits for its cards. Small extensions find views and texts, and read the first
 * seeded customer and its cards from the server's JSON.
 */
package cards.baranka.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.data.callbacks.ICallbackClientInfo
import cards.baranka.data.callbacks.ICallbackGetAppPages
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.MainActivity
import com.google.gson.JsonObject
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the app's HTTP answers land) until the condition holds. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    // Fails with the given label after 15 s. Each round sleeps 10 ms of real time so background
    // HTTP threads can finish, then advances the main looper 10 ms so the callbacks posted there
    // run.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Seeded server; logged in as the first park's driver with the client info and pages, as after login. */
internal fun logIn() {
    StandIn.server.reset()
    // Cleared first so client info left by an earlier test cannot end the wait below at once.
    UserInfo.clear()
    UserInfo.phone = "79990000001"
    UserInfo.customerId = "101"
    TaxiApi.getClientInfo(UserInfo.phone, object : ICallbackClientInfo {
        override fun Success(clientInfo: ApiResponseClientInfo.ClientInfo) { UserInfo.clientInfo = clientInfo }
        // With a String argument the member error(Throwable) does not apply, so this calls
        // Kotlin's stdlib error, which throws IllegalStateException.
        override fun fail(error: String?) = error(error.toString())
        override fun error(throwable: Throwable) = throw throwable
    })
    loadPages()
    waitFor("client info") { UserInfo.clientInfo != null }
}

/** The menu pages the server gives, as the login loads them. */
internal fun loadPages() {
    // Set to null so the wait ends only on this call's answer.
    UserInfo.appPages = null
    TaxiApi.getAppPages(0.0, 0.0, object : ICallbackGetAppPages {
        override fun Success(pages: ApiResponseGetAppPages.Pages) { UserInfo.appPages = pages }
        override fun fail(error: String?) = error(error.toString())
        override fun error(throwable: Throwable) = throw throwable
    })
    waitFor("pages") { UserInfo.appPages != null }
}

/** MainActivity on the dashboard with its cards shown. */
internal fun openDashboard(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Requires a non-empty balance on the first card, so the card data has arrived and not just
    // empty rows.
    waitFor("cards") { activity.cards().childCount > 0 && activity.cards().getChildAt(0).text(R.id.card_balance).isNotEmpty() }
    return activity
}

internal fun MainActivity.cards(): RecyclerView = findViewById(R.id.rv_cards)

internal fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_fragment_layout)

internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The shown view holding exactly this text. */
internal fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text && isShown -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/**
 * The first entry of the server's customers array.
 */
internal fun serverCustomer(): JsonObject = StandIn.server.state.getAsJsonArray("customers")[0].asJsonObject

internal fun serverCard(id: String): JsonObject =
    serverCustomer().getAsJsonArray("cards").map { it.asJsonObject }.first { it.get("id").asString == id }
