/*
 * Requests a withdrawal preview once the sum field's text has been unchanged for one second,
 * skipping repeats of the last value.
 */
package cards.baranka.presentation.screens

import java.math.BigDecimal
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(FlowPreview::class)
internal suspend fun observeEditSum(screen: MoneyTakeScreen) {
    screen.editSum.textFlowState
        .debounce(1000)
        .distinctUntilChanged()
        .collect {
            // Unparseable or empty text counts as zero, so only positive sums trigger a preview.
            if ((it.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO)
                screen.loadWithdrawPreview(it)
        }
}
