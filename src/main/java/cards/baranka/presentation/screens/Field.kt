/*
 * Holds one form input with its container, whose visibility show and hide set only when it would
 * change.
 */
package cards.baranka.presentation.screens

import android.view.View
import android.widget.EditText

data class Field(
  var name: String,
  private val viewParent: View,
  var editText: EditText?,
  var fieldIdx: Int,
  val isRequired: Boolean
) {
  var lastValue = ""
  /**
   * Throws if editText is null.
   */
  val isFilled get() = editText!!.text.isNotEmpty()

  fun show() {
    if (viewParent.visibility != View.VISIBLE) viewParent.visibility = View.VISIBLE
  }

  fun hide() {
    if (viewParent.visibility != View.GONE) viewParent.visibility = View.GONE
  }
}
