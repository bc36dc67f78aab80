/*
 * Passes two event streams into the contract screen. Dates picked in the application's date picker
 * flow are formatted as day.month.year and written into a tagged text field. Each camera event
 * makes the screen run its camera processing. Both collectors run in one coroutine scope, so
 * collect suspends until both of them end.
 */
package cards.baranka.presentation.screens

import android.widget.EditText
import cards.baranka.JumpApplication
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import timber.log.Timber

class ContractFlowsCollector(private val contractScreen: ContractScreen) {
    suspend fun collect() = coroutineScope<Unit> {
        launch {
        (contractScreen.activityContext.applicationContext as JumpApplication).datePickerFlow.flow
            .collect {
                // Giving the formatter the picked calendar makes it format with that calendar's
                // settings, such as its time zone, instead of the default.
                val format = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply {
                    calendar = it.second
                }

                val result = format.format(it.second.time)
                // The pair's first value picks the field, so a first value of 3 finds the view
                // tagged contract3; if no view has that tag, nothing is set.
                val field = contractScreen.screen.findViewWithTag<EditText>("contract${it.first}")
                field?.setText(result)
                Timber.e("DATE RESULT  ${it.first} ${it.second} $result")
            }
        }
        // Collected beside the date flow, which never completes.
        ContractCamera.flow
            .collect {
                contractScreen.cameraProcess()
            }
    }

}
