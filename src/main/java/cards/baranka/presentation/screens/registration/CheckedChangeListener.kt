/*
 * Reacts to any checkbox toggle on the registration screen by scanning every tracked checkbox,
 * submitting changes for submit-on-change fields whose state moved, then refreshing the apply
 * button's enabled state.
 */
package cards.baranka.presentation.screens.registration

import android.widget.CompoundButton

/**
 * Control checked change events
 */
internal class CheckedChangeListener(
    private val screen: RegistrationScreen,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        screen.checkBoxFieldsMap.forEach {
            // first throws NoSuchElementException when no registration field shares the checkbox's
            // id, so every entry in checkBoxFieldsMap needs a matching field.
            val field = screen.registrationFields.first { regField -> regField.id == it.value.id }
            if (field.submitOnChange) {
                if (it.value.checkBox.isChecked != it.value.lastValue) {
                    it.value.lastValue = it.value.checkBox.isChecked
                    screen.isCheckTaxiCheckbox = buttonView.isChecked
                    screen.checkBoxValuesMap[field.id] = screen.isCheckTaxiCheckbox
                    screen.submitChanges()
                }
            }
        }
        RegistrationScreen.setCreateButtonEnabled(screen.applyButtonStatus, screen.buttonApply)
    }
}
