/*
 * Collects date picker results from the application-wide flow while the calling coroutine runs,
 * writing each date as dd.MM.yyyy into the matching EditText.
 */
package cards.baranka.presentation.screens.registration

import android.widget.EditText
import cards.baranka.JumpApplication
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.collect
import timber.log.Timber

internal suspend fun RegistrationScreen.collectDatePickerResults() {
    (requireActivity().application as JumpApplication).datePickerFlow.flow
        .collect { (tag, calendar) ->
            val format = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            format.calendar = calendar
            val date = format.format(calendar.time)
            // If tableLayout is null or no EditText carries the prefixed tag, the date is dropped.
            tableLayout
                ?.let { it.findViewWithTag<EditText>("regsitration$tag") }
                ?.let { it.setText(date) }
            Timber.e("REG DATE RESULT  $tag $calendar")
        }
}
