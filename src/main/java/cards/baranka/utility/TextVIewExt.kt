/*
 * Renders HTML into a TextView and sends link taps to a callback instead of the default URL
 * handling. Each URLSpan from the parsed HTML is replaced by a ClickableSpan over the same range
 * with the same flags, and LinkMovementMethod makes those spans respond to touches.
 */
package cards.baranka.utility

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat

fun TextView.setClickableTextFromHTML(htmlBody: String, onLinkCLick: (url: String) -> Unit) {

    val sequence: Spanned = HtmlCompat.fromHtml(htmlBody, HtmlCompat.FROM_HTML_MODE_LEGACY)
    val strBuilder = SpannableStringBuilder(sequence)
    val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
    urls.forEach { span ->
        makeLinkClickable(strBuilder, span, onLinkCLick)
    }
    text = strBuilder
    movementMethod = LinkMovementMethod.getInstance()
}

private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan, onLinkCLick: (url: String) -> Unit) {
    val start = strBuilder.getSpanStart(span)
    val end = strBuilder.getSpanEnd(span)
    val flags = strBuilder.getSpanFlags(span)
    val clickable = object : ClickableSpan() {
        override fun onClick(view: View) {
            // A span with a null URL does nothing when tapped.
            span.url?.let { onLinkCLick(it) }
        }
    }
    strBuilder.setSpan(clickable, start, end, flags)
    // Removing the URLSpan stops its own click handling from running alongside the callback.
    strBuilder.removeSpan(span)
}
