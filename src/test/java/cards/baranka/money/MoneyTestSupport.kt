package cards.baranka.money

import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import androidx.fragment.app.Fragment
import cards.baranka.R
import cards.baranka.main.screen
import cards.baranka.main.serverCustomer
import cards.baranka.main.waitFor
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.MoneyErrorScreen
import cards.baranka.presentation.screens.MoneyResultScreen
import cards.baranka.presentation.screens.RequisitesScreenNew
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import `in`.srain.cube.views.ptr.PtrFrameLayout

/** The requisites list, opened from the drawer, with its rows built once the payment types are known. */
internal fun MainActivity.openRequisites(): View {
    val menu = findViewById<NavigationView>(R.id.nav_view).menu
    val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == "Мои реквизиты" }
    menu.performIdentifierAction(item.itemId, 0)
    waitFor("requisites") { (screen() as? RequisitesScreenNew)?.view?.rows()?.firstOrNull()?.findViewById<View>(R.id.requisite_edit_button)?.isEnabled == true }
    // The pull-to-refresh scroll re-posts itself until its time is up, and Robolectric's clock
    // does not move while the looper runs: with no duration the list's auto refresh ends at once.
    findViewById<PtrFrameLayout>(R.id.requisites_swipe_container).setDurationToCloseHeader(0)
    return screen()!!.requireView()
}

internal fun View.rows(): List<View> = findViewById<TableLayout>(R.id.list_requisites_entries).let { t -> (0 until t.childCount).map { t.getChildAt(it) } }

internal fun View.rowNames(): List<String> = rows().map { it.findViewById<android.widget.TextView>(R.id.requisite_name).text.toString() }

/** The form's inputs in order: the name first, then the payment type's own fields. */
internal fun View.formInputs(): List<EditText> = findViewById<TableLayout>(R.id.list_requisite_fields).let { t ->
    (0 until t.childCount).mapNotNull { t.getChildAt(it).findViewById<EditText?>(R.id.requisite_item_edit_value) }
}

/** The screen on top once it is added and has its view. */
internal inline fun <reified T : Fragment> MainActivity.waitForScreen(): T {
    waitFor(T::class.java.simpleName) { (screen() as? T)?.view != null }
    return screen() as T
}

/** Text of the error overlay once it shows. */
internal fun MainActivity.errorText(): String {
    waitFor("error") { supportFragmentManager.fragments.any { it is MoneyErrorScreen && it.isCurrentScreenVisible() } }
    return supportFragmentManager.fragments.first { it is MoneyErrorScreen }.requireView()
        .findViewById<android.widget.TextView>(R.id.money_error_text).text.toString()
}

internal fun MainActivity.resultScreen(): MoneyResultScreen {
    waitFor("result") { supportFragmentManager.fragments.any { it is MoneyResultScreen && it.isCurrentScreenVisible() } }
    return supportFragmentManager.fragments.first { it is MoneyResultScreen } as MoneyResultScreen
}

internal fun serverRequisites(): List<JsonObject> = serverCustomer().getAsJsonArray("requisites").map { it.asJsonObject }

internal fun balance(card: String): String =
    cards.baranka.main.serverCard(card).get("balance").asBigDecimal.stripTrailingZeros().toPlainString()

/** Answers "Да" in the confirmation dialog once it shows. */
internal fun confirmYes() {
    val dialog = { org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
    waitFor("confirmation") { dialog()?.let { it.isShowing && it.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.text == "Да" } == true }
    dialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
}
