/*
 * Handles spinner selections on the registration screen by copying every spinner's current item
 * into selectValuesMap, submitting when a submit-on-change field's item differs from its last
 * value, and recomputing the apply button.
 */
package cards.baranka.presentation.screens.registration

import android.view.View
import android.widget.AdapterView

/**
 * Control items selected for listener
 */
class ItemSelectedListener(
    private val screen: RegistrationScreen,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        pParent: AdapterView<*>,
        pView: View?,
        pPosition: Int,
        pId: Long,
    ) {
        screen.selectionFieldsMap.forEach {
            // Unlike the checkbox listener, a spinner with no matching field is tolerated: nothing
            // is stored or submitted for it, and only its last value updates.
            val field = screen.registrationFields.firstOrNull { regField -> regField.id == it.value.id }
            if (it.value.spinner.selectedItem != null) {
                if (field != null) {
                    screen.selectValuesMap[field.id] = it.value.spinner.selectedItem.toString()
                }
            }
            var changed = false
            if (field != null) {
                if (field.submitOnChange) {
                    if (it.value.lastValue.compareTo(it.value.spinner.selectedItem?.toString() ?: "") != 0) {
                        it.value.lastValue = it.value.spinner.selectedItem?.toString() ?: ""
                        changed = true
                    }
                }
            }
            // submitChanges runs once per changed spinner, so two changed spinners mean two
            // submits in one event.
            if (changed) {
                screen.submitChanges()
            } else {
                it.value.lastValue = it.value.spinner.selectedItem?.toString() ?: ""
            }
        }
        RegistrationScreen.setCreateButtonEnabled(screen.applyButtonStatus, screen.buttonApply)
    }

    /**
     * Clearing a selection always disables the apply button, ignoring applyButtonStatus.
     */
    override fun onNothingSelected(pParent: AdapterView<*>) {
        RegistrationScreen.setCreateButtonEnabled(false, screen.buttonApply)
    }
}
