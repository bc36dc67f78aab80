/*
 * An EditText for money amounts: it keeps a suffix made of a space and a currency symbol after the
 * number, limits input to digits with one optional decimal point, and regroups the integer part
 * after each edit. NumberInputFilter first checks every edit against the would-be result, then
 * NumberGroupingSeparatorTextWatcher rewrites the text with locale grouping, moves the caret back,
 * and reports the bare number. The result goes to the OnValueChangeListener if one is set, else to
 * textFlowState. Focus and selection handling keep the caret out of the suffix and drop a lone
 * suffix on blur.
 */
package cards.baranka.presentation.screens

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import cards.baranka.presentation.utils.getCurrency
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.flow.MutableStateFlow

class AppTextInputEditText(context: Context, attrs: AttributeSet?) :
    TextInputEditText(context, attrs) {

    /**
     * The suffix with its leading space, or null when there is no symbol; preCurrency keeps the
     * previous suffix so it can be replaced in the text and discounted by the watcher's length
     * check.
     */
    private var currency: String? = null
    private var preCurrency: String? = null
    private var onValueChangeListener: OnValueChangeListener? = null
    private var onBackPressedListener : (() -> Unit)? = null

    /**
     * Receives the trimmed value only while no OnValueChangeListener is set.
     */
    val textFlowState = MutableStateFlow("")

    init {
        // Runs before init(), so no filter or watcher is attached yet when the first suffix is
        // applied.
        setCurrency(getCurrency().toString())
        init()
    }

    private fun init() {
        setOnFocusChangeListener { view, hasFocus ->
            if (currency == null) return@setOnFocusChangeListener
            if (hasFocus) {
                // An empty field gets the bare suffix on focus; onSelectionChanged then puts the
                // caret in front of it.
                if (text != null && (text.isNullOrEmpty())) {
                    setText(currency)
                }
            } else {
                // On blur, a field holding nothing but the suffix is cleared.
                if (text != null && text.toString().replace(currency!!, "").isEmpty()) {
                    setText("")
                }
            }
        }
        // The filter is added before the watcher, so the watcher only ever reformats text the
        // filter accepted.
        setSymbolFormat(INTEGER_PART_LENGTH, FRACTION_PART_LENGTH)
    }

    /**
     * While the listener is detached, notifyValueChange writes to textFlowState instead; the
     * watcher still runs and reformats the new text.
     */
    fun setTextWithoutListening(text: CharSequence?, currency: String?) {
        val savedListener = onValueChangeListener
        onValueChangeListener = null
        setText(text)
        // The suffix is swapped after setText so the replacement works on the new text.
        currency?.let { setCurrency(it) }
        onValueChangeListener = savedListener
    }

    fun setOnValueChangeListener(_onValueChangeListener: OnValueChangeListener?) {
        onValueChangeListener = _onValueChangeListener
    }

    fun interface OnValueChangeListener {
        fun onValueChange(value: String?)
    }

    private fun setSymbolFormat(integerPart: Int, fractionPart: Int) {
        addFilters(NumberInputFilter(
            integerPart.let { if (it == -1) INTEGER_PART_LENGTH else integerPart },
            fractionPart
        ))
        addTextChangedListener(NumberGroupingSeparatorTextWatcher())
    }

    /**
     * Appends to the existing filters instead of replacing them, so filters set elsewhere stay
     * active.
     */
    private fun addFilters(vararg filtersToAdd: InputFilter) {
        val currentFilters = filters
        val newFilters = arrayOfNulls<InputFilter>(currentFilters.size + filtersToAdd.size)

        System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.size)
        System.arraycopy(filtersToAdd, 0, newFilters, currentFilters.size, filtersToAdd.size)

        filters = newFilters
    }

    /**
     * Returns null when every char in start..end is in formatSymbols, otherwise a copy holding
     * only those chars, with spans copied from a Spanned source.
     */
    private fun getFilterValue(
        source: CharSequence,
        start: Int,
        end: Int,
        formatSymbols: String
    ): CharSequence? {
        var keepOriginal = true
        val sb = StringBuilder(end - start)
        for (i in start until end) {
            val c = source[i]
            if (formatSymbols.contains(c.toString())) sb.append(c)
            else keepOriginal = false
        }
        return if (keepOriginal) null else {
            if (source is Spanned) {
                val sp = SpannableString(sb)
                TextUtils.copySpansFrom(source, start, sb.length, null, sp, 0)
                sp
            } else {
                sb
            }
        }
    }

    /**
     * Keeps the selection end out of the suffix. Example: "1 000" plus a two-char suffix has
     * length 7 and boundary 5, so a caret at 7 becomes 5..5; the repeated callback then sees 5,
     * which is not past 5, and goes to super.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        var newSelStart = selStart
        if (currency != null && text != null && selEnd > (text!!.length - currency!!.length) && !(text!!.isEmpty())) {
            if (text!!.length >= currency!!.length) {
                if (newSelStart == selEnd) newSelStart = (text!!.length - currency!!.length)
                setSelection(newSelStart, text!!.length - currency!!.length)
            } else {
                if (newSelStart == selEnd) newSelStart = text!!.length - 1
                setSelection(newSelStart, text!!.length - 1)
            }
        } else super.onSelectionChanged(selStart, selEnd)
    }

    /**
     * A non-empty symbol replaces the old suffix in the text, or is appended when there was none
     * and the text is not empty; an empty or null symbol clears currency and strips the old
     * suffix.
     */
    private fun setCurrency(newCurrencyValue: String?) {
        preCurrency = currency
        if (!TextUtils.isEmpty(newCurrencyValue)) {
            currency = " $newCurrencyValue"
            if (preCurrency != null && text != null && text!!.length >= preCurrency!!.length) {
                setText(text.toString().replace(preCurrency!!, currency!!))
            } else if (preCurrency == null && text != null && !(text.isNullOrEmpty())) {
                setText("${text}$currency")
            }
        } else {
            currency = null
            if (preCurrency != null && text != null) {
                setText(
                    text.toString().replace(preCurrency!!, "")
                )
            }
        }
    }

    private inner class NumberInputFilter(
        private val integerPartLength: Int,
        private val fractionPartLength: Int
    ) : InputFilter {
        /**
         * The currency suffix and spaces are stripped before matching, so grouping separators and
         * the suffix never count. Up to 13 integer and 2 fraction digits. For example "12 345.67"
         * plus the suffix is checked as "12345.67".
         */
        private val pattern = Pattern.compile(
            String.format(
                "\\d{0,%s}+(\\.\\d{0,%s})?",
                integerPartLength,
                fractionPartLength
            )
        )

        /**
         * The edit is spliced into dest to build the would-be text, with commas turned into
         * points. Example: dest "12" and input "," gives "12.", which matches, so "." is returned.
         */
        override fun filter(
            sourceC: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            val source = sourceC.subSequence(start, end).toString().replace(",", ".")
            val res = dest.subSequence(0, dstart)
                .toString() + source + dest.subSequence(dend, dest.length).toString()
            val s = getNumberTrimmedValue(res)
            if (pattern.matcher(s)
                    .matches()
            ) {
                return source
            }
            // A deletion that would leave an invalid number returns the removed text, which
            // cancels it. Example: deleting the point from 13 integer digits plus ".45" would
            // leave 15 integer digits.
            if (TextUtils.isEmpty(sourceC)) { //Delete
                return dest.subSequence(dstart, dend)
            } else {
                // Anything other than digits and points is dropped, and the cleaned input is
                // checked again from the start.
                var filteredSource = source.replace(("[^.\\d]").toRegex(), "")
                if (filteredSource.length != source.length) //If the source contains characters other than digits and the point
                    return filter(filteredSource, 0, filteredSource.length, dest, dstart, dend)
                // Input that is too long is retried without its last char until it fits. Example:
                // pasting 15 digits into an empty field tries 14, then 13, and inserts 13. A
                // single rejected char yields "".
                val desLenDelta = filteredSource.length - 1
                val split = s.split("\\.".toRegex()).toTypedArray()
                if (split.size == 1) {
                    filteredSource = (if (desLenDelta > 0 && split[0].length > integerPartLength) filter(
                        filteredSource.subSequence(0, desLenDelta),
                        0,
                        desLenDelta,
                        dest,
                        dstart,
                        dend
                    ).toString() else "")
                } else {
                    filteredSource = (if (desLenDelta > 0 && (split[0].length > integerPartLength || split[1].length > fractionPartLength)) filter(
                        filteredSource.subSequence(0, desLenDelta),
                        0,
                        desLenDelta,
                        dest,
                        dstart,
                        dend
                    ).toString() else "")
                }
                return filteredSource
            }
        }
    }

    private inner class NumberGroupingSeparatorTextWatcher : TextWatcher {
        /**
         * Index of a no-break space removed by a one-char deletion, or -1 for any other edit.
         */
        private var spacePosition = 0
        /**
         * Caret position in the edited text, measured without the suffix when the suffix was part
         * of the inserted span.
         */
        private var oldSelection = 0

        private var stringBeforeLength = 0

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            spacePosition = -1
            // Example: backspace on the separator in "1 234" removes index 1; afterTextChanged
            // then deletes the digit before it, giving "234". Otherwise regrouping would put the
            // separator back and the key would seem to do nothing.
            if (after == 0 && count == 1) {
                val string = s.toString()
                val codePoint = Character.codePointAt(string, start)
                if (codePoint == NON_BREAKING_SPACE_UNICODE) {
                    spacePosition = start
                }
            }
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val string = s.toString()
            val length = string.length
            val currencyLength = currency?.length ?: 0
            val stringWOCurrencyLength = length - currencyLength

            // The suffix-free length is compared with the previous length minus the previous
            // suffix; the caret target is recorded only when that length changed.
            if (stringWOCurrencyLength != stringBeforeLength - (preCurrency?.length
                    ?: getCurrencyLength())
            ) {
                oldSelection = if (currency != null && s.subSequence(start, start + count)
                        .toString().contains(currency!!)
                ) {
                    start + s.subSequence(start, start + count).toString()
                        .replace(currency!!, "").length
                } else {
                    start + count
                }
                stringBeforeLength = s.length
            }
        }

        private fun getCurrencyLength(): Int {
            return currency?.length ?: 0
        }

        override fun afterTextChanged(s: Editable) {
            if (s.isNotEmpty()) {
                // Detached while the text is rewritten so setText does not re-enter this watcher.
                removeTextChangedListener(this)
                val trimmedValue =
                    getNumberTrimmedValue(processSpaceDeleting(s))
                if (trimmedValue.isNotEmpty()) {
                    val resultValue = getResultValue(trimmedValue)
                    notifyValueChange(resultValue)
                    setText(resultValue)
                    setSelection(calculateSelection(s, resultValue))
                } else {
                    // Trimmed text is empty here, so the listener gets the value with suffix and
                    // spaces removed.
                    notifyValueChange(s.toString())
                }
                addTextChangedListener(this)
            } else notifyValueChange("")
        }

        /**
         * The fraction is kept as typed, trailing point included. Example: "1234." becomes the
         * grouped "1 234" followed by ".".
         */
        private fun getFormattedNumber(trimmedValue: String): String {
            val pointIndex = trimmedValue.indexOf(".")
            val fractionalPart = if (pointIndex >= 0) trimmedValue.substring(pointIndex + 1) else ""
            return getFormattedIntegerPart(trimmedValue) + if (pointIndex >= 0) ".$fractionalPart" else ""
        }

        private fun getResultValue(trimmedValue: String): String {
            return "${getFormattedNumber(trimmedValue)}${currency ?: ""}"
        }

        private fun getFormattedIntegerPart(trimmedValue: String): String {
            val pointIndex = trimmedValue.indexOf(".")
            val integerPart = when {
                pointIndex > 0 -> trimmedValue.substring(0, pointIndex)
                // A leading point gets a zero integer part, so ".5" becomes "0.5".
                pointIndex == 0 -> "0"
                else -> trimmedValue
            }
            // The filter caps the integer part at 13 digits, which fits in a Long; "%,d" inserts
            // the grouping separator of the Russian locale.
            return String.format(locale, "%,d", integerPart.toLong())
        }

        private fun calculateSelection(s: Editable, resultValue: String): Int {
            // Shifts the recorded caret by the length difference between s and the formatted text,
            // clamped at 0.
            val selection = oldSelection - (s.length - resultValue.length)
            return if (selection < 0) 0 else selection
        }

        private fun processSpaceDeleting(s: CharSequence?): String {
            var result = s ?: ""
            // Only positive positions are handled, since a separator is never the first char.
            if (spacePosition > 0) {
                result = StringBuilder(result)
                    .deleteCharAt(spacePosition - 1)
                    .toString()
            }
            return result.toString()
        }

        private fun notifyValueChange(value: String) {
            val trimmedValue =
                getNumberTrimmedValue(value)
            // The listener takes precedence; the flow is updated only when no listener is set.
            if (onValueChangeListener != null) onValueChangeListener!!.onValueChange(trimmedValue)
            else textFlowState.value = trimmedValue
        }

    }

    /**
     * Removes the suffix and then all whitespace and no-break spaces. Example: "1 234.5" plus the
     * suffix becomes "1234.5".
     */
    private fun getNumberTrimmedValue(value: String): String {
        return if (currency != null) value.replace(currency!!, "")
            .replace(SPACES, "")
        else value.replace(SPACES, "")
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Fires on key down only, once per press, before the IME handles the back key; super still
        // runs, so the default handling goes on.
        if (onBackPressedListener != null && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            onBackPressedListener?.invoke()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    fun setOnBackPressedListener(listener: () -> Unit) {
        onBackPressedListener = listener
    }

    companion object {
        private const val DIGITS = "0123456789"
        private const val INTEGER_PART_LENGTH = 13
        private const val FRACTION_PART_LENGTH = 2
        /**
         * Code point 160, the no-break space, which beforeTextChanged looks for.
         */
        private const val NON_BREAKING_SPACE_UNICODE = 160
        // Spaces stripped from the number, the no-break grouping space included.
        private val SPACES = "[\\s\\u00A0]".toRegex()
        /**
         * Locale whose grouping separator getFormattedIntegerPart inserts.
         */
        private val locale = Locale("ru", "RU")
    }
}
