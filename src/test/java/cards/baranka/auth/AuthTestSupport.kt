package cards.baranka.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cards.baranka.R
import cards.baranka.StandIn
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.screens.registration.DatePickerFragment
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.function.Supplier
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the app's HTTP answers land) until the condition holds. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Reads the stand-in server's state under its lock. */
internal fun <T> onServer(read: (com.google.gson.JsonObject) -> T): T = synchronized(StandIn.server) { read(StandIn.server.state) }

/** A fresh server state and no saved session. */
internal fun freshStart(): AuthorizeActivity {
    StandIn.server.reset()
    UserInfo.clear()
    return Robolectric.buildActivity(AuthorizeActivity::class.java).setup().get()
}

internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

internal fun View.button(text: String): View {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == text && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(this) ?: error("no button $text")
}

internal fun Activity.root(): View = window.decorView

/** The input that follows the label with this text. */
internal fun View.findEditAfter(label: String): EditText {
    val labelView = button(label)
    val parent = labelView.parent as ViewGroup
    return parent.getChildAt(parent.indexOfChild(labelView) + 1) as EditText
}

/** Phone (10 digits after +7) and the code the server made, up to the park list. */
internal fun AuthorizeActivity.requestCode(phone: String) {
    findViewById<EditText>(R.id.editPhone).setText(phone)
    findViewById<Button>(R.id.buttonGetCode).performClick()
    waitFor("code panel") { findViewById<View>(R.id.codePanel).visibility == View.VISIBLE }
}

internal fun AuthorizeActivity.logIn(phone: String, park: String) {
    requestCode(phone)
    findViewById<EditText>(R.id.editCode).setText(StandIn.server.lastCode("7$phone"))
    findViewById<Button>(R.id.buttonConfirmCode).performClick()
    waitFor("parks") { findViewById<View>(R.id.parksPanel).visibility == View.VISIBLE }
    root().button(park).performClick()
}

/** Answers the photo picker the screen opened with a picture. */
internal fun Activity.pickPhoto() {
    val uri = Uri.parse("content://test/photo${System.nanoTime()}.jpg")
    shadowOf(contentResolver).registerInputStreamSupplier(uri, Supplier { ByteArrayInputStream(ByteArray(64) { it.toByte() }) })
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).nextStartedActivity
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Opens the date picker of the field and takes the shown day and month of the given year. */
internal fun pickDate(field: View, year: Int, fragments: androidx.fragment.app.FragmentManager) {
    field.performClick()
    waitFor("date picker") { fragments.findFragmentByTag("date")?.view != null }
    val picker = fragments.findFragmentByTag("date") as DatePickerFragment
    val years = picker.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewYear)
    // the year is read from the row after the first one shown; row 1497 is 1990 (1900 + 1497 % 201)
    (years.layoutManager as androidx.recyclerview.widget.LinearLayoutManager)
        .scrollToPositionWithOffset(1496 + (year - 1990), 0)
    waitFor("wheel") { (years.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 1496 + (year - 1990) }
    picker.requireView().findViewById<View>(R.id.buttonOkCalendar).performClick()
    waitFor("date") { (field as TextView).text.isNotEmpty() }
}
