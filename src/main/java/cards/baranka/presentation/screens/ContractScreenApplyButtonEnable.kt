/*
 * Gives a bound, writable reference to the screen's apply-button property.
 */
package cards.baranka.presentation.screens

import android.widget.Button
import kotlin.reflect.KMutableProperty0

fun applyButtonEnable(screen: ContractScreen): KMutableProperty0<Button> = screen::buttonApply
