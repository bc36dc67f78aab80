/*
 * Extension helpers for views, fragments and date display: inflating layouts into a parent,
 * toggling or fading visibility, and turning ISO date-time strings into short localized labels.
 * The two date functions share one decision chain and differ only in the string resources put
 * before the time.
 */
package cards.baranka.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cards.baranka.R
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

fun View.visible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.visibleAnimated(visible: Boolean) {
    if (visible) {
        alpha = 0f
        visibility = View.VISIBLE
        // Clearing the listener keeps a fade-out listener still attached from an earlier call from
        // setting the view to GONE after this fade-in.
        animate().alpha(1f).setDuration(100).setListener(null)
    } else
        animate().alpha(0f).setDuration(100).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                visibility = View.GONE
            }
        })
}

/**
 * Labels a time against the device clock: past or current times become the now string, later today
 * or tomorrow a prefix plus HH:mm, other days a date; e.g. later today at 14:05 gives the today
 * string followed by 14:05.
 */
fun Context.toHumanReadableDate(dateRaw: String): String {
    // Parsing throws if the text has no offset or zone, and toLocalDateTime keeps the wall-clock
    // time of that offset.
    val date = ZonedDateTime.parse(dateRaw, DateTimeFormatter.ISO_DATE_TIME).toLocalDateTime()
    val today = LocalDate.now()
    val now = LocalDateTime.now()
    val tomorrow = today.plusDays(1)
    return when {
        date.isBefore(now) || date.isEqual(now) -> getString(R.string.now)
        date.toLocalDate() == today ->
            getString(R.string.today) + date.format(DateTimeFormatter.ofPattern("HH:mm"))
        date.toLocalDate() == tomorrow ->
            getString(R.string.tomorrow) + date.format(DateTimeFormatter.ofPattern("HH:mm"))
        else -> date.format(
            if (today.year == date.year) {
                // Other years drop the time for a two-digit year, and dots that some locales add
                // to month abbreviations are removed.
                DateTimeFormatter.ofPattern("dd MMM HH:mm")
            } else
                DateTimeFormatter.ofPattern("dd-MMM-yy")
        ).replace(".", "")
    }
}

/**
 * Uses the same chain as toHumanReadableDate, with the at and tomorrow_at strings as prefixes.
 */
fun Context.toDeliveryDate(dateRaw: String): String {
    val date = ZonedDateTime.parse(dateRaw, DateTimeFormatter.ISO_DATE_TIME).toLocalDateTime()
    val today = LocalDate.now()
    val now = LocalDateTime.now()
    val tomorrow = today.plusDays(1)
    return when {
        date.isBefore(now) || date.isEqual(now) -> getString(R.string.now)
        date.toLocalDate() == today ->
            getString(R.string.at) + date.format(DateTimeFormatter.ofPattern("HH:mm"))
        date.toLocalDate() == tomorrow ->
            getString(R.string.tomorrow_at) + date.format(DateTimeFormatter.ofPattern("HH:mm"))
        else -> date.format(
            if (today.year == date.year) {
                DateTimeFormatter.ofPattern("dd MMM HH:mm")
            } else
                DateTimeFormatter.ofPattern("dd-MMM-yy")
        ).replace(".", "")
    }
}

/**
 * requireContext throws if the fragment is not attached.
 */
fun Fragment.getColor(@ColorRes color: Int) = ContextCompat.getColor(requireContext(), color)
