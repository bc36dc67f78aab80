// Stand-in for input-mask-android (com.redmadrobot.inputmask), which is not served here.
package com.redmadrobot.inputmask.model

/** A text with the caret position inside it. */
data class CaretString(val string: String, val caretPosition: Int)
