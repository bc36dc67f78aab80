// Stand-in for input-mask-android (com.redmadrobot.inputmask), which is not served here.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

/**
 * Text watcher and focus listener that keeps [field] formatted by the primary mask while typing.
 * The app passes no affine formats, so the primary mask is the only one.
 */
class MaskedTextChangedListener(
    primaryFormat: String,
    private val field: EditText,
    affineFormats: List<String> = emptyList(),
    affinityCalculationStrategy: AffinityCalculationStrategy = AffinityCalculationStrategy.PREFIX,
    private val valueListener: ValueListener? = null
) : TextWatcher, View.OnFocusChangeListener {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    private val primaryMask = Mask(primaryFormat)
    private var caret = 0
    private var inserted = false
    private var editing = false

    fun placeholder(): String = primaryMask.placeholder()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        inserted = count > 0
        caret = start + count
    }

    override fun afterTextChanged(edit: Editable) {
        if (editing) return
        // Fixed characters after the caret are added while typing, not while deleting.
        format(edit, CaretString(edit.toString(), caret), inserted)
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            val text = field.text.toString()
            format(field.text, CaretString(text, text.length), true)
        }
    }

    private fun format(edit: Editable, text: CaretString, autocomplete: Boolean) {
        val result = primaryMask.apply(text, autocomplete)
        val formatted = result.formattedText.string
        if (formatted != edit.toString()) {
            editing = true
            edit.replace(0, edit.length, formatted)
            editing = false
        }
        if (edit === field.text) field.setSelection(minOf(result.formattedText.caretPosition, field.length()))
        valueListener?.onTextChanged(result.complete, result.extractedValue, formatted)
    }

    companion object {
        /** Creates a listener for [editText] and sets it as its text watcher and focus listener. */
        fun installOn(
            editText: EditText,
            primaryFormat: String,
            affineFormats: List<String>,
            affinityCalculationStrategy: AffinityCalculationStrategy,
            valueListener: ValueListener?
        ): MaskedTextChangedListener {
            val listener = MaskedTextChangedListener(
                primaryFormat, editText, affineFormats, affinityCalculationStrategy, valueListener
            )
            editText.addTextChangedListener(listener)
            editText.onFocusChangeListener = listener
            return listener
        }
    }
}
