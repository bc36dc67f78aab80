/*
 * Turns BigDecimal amounts into display text and reads such text back. formatAmount calls
 * getSpannableString, which uses a DecimalFormat with a comma decimal and non-breaking-space
 * grouping, can drop an all-zero fraction, and then adds the currency. getDefaultDecimalFormat
 * gives a separate dot-decimal style, and toBigDecimalSafe undoes the comma style.
 */
package cards.baranka.presentation.utils

import android.text.SpannableString

import androidx.core.text.HtmlCompat

import cards.baranka.data.local.CurrencyPref

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * The stored symbol is parsed as HTML so that character entities turn into real characters. If no
 * symbol is stored, the ruble sign is used.
 */
fun getCurrency(): CharSequence =
    CurrencyPref.symbol?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) } ?: RUB

/**
 * This always asks for exactly two fraction digits. For example, 1234.5 gives "1 234,50 ₽", while
 * 1234.00 first gives "1 234,00" and the zero fraction is then cut to "1 234 ₽".
 */
fun formatAmount(amount: BigDecimal?, currency: CharSequence? = getCurrency(), cutFractionPart: Boolean = true): SpannableString = getSpannableString(amount, currency, cutFractionPart, FRACTION_LENGTH, true)

private fun getSpannableString(
        bigDecimal: BigDecimal?, currency: CharSequence?,
        cutFractionPart: Boolean, fractionLength: Int, defaultMinimumLength: Boolean
): SpannableString {
    if (bigDecimal == null) {
        return SpannableString("")
    }

    val input = bigDecimal.toString()

    /** Set custom decimal and group separators*/
    val decimalFormatSymbols = DecimalFormatSymbols()
    decimalFormatSymbols.decimalSeparator = ','
    decimalFormatSymbols.groupingSeparator = SPACE_SEPARATOR
    val formatter = DecimalFormat.getInstance() as DecimalFormat
    formatter.decimalFormatSymbols = decimalFormatSymbols
    formatter.maximumFractionDigits = fractionLength
    if (defaultMinimumLength)
        formatter.minimumFractionDigits = fractionLength
    else {
        // The minimum number of fraction digits comes from the digits after the dot in the input.
        // For example, "12.500" sets the minimum to 3.
        val indexOfDot = input.indexOf(".")
        if (indexOfDot != -1) {
            val decimalPrecision = input.substring(indexOfDot)
            formatter.minimumFractionDigits = decimalPrecision.length - 1
        }
    }

    var out = formatter.format(BigDecimal(input))

    val hasFraction = out.contains(",")
    if (cutFractionPart && hasFraction) {
        val parts = out.split(",")
        // The fraction is dropped only when all its digits are zeros, so ",50" stays.
        if (parts[1].toInt() == 0)
            out = parts[0]
    }

    if (currency != null && currency.isNotEmpty()) {
        // A percent sign is added with no space ("15%"). Any other currency is added after a
        // non-breaking space.
        out = if (currency == PERCENT_SYMBOL) {
            out + currency
        } else {
            "$out$SPACE_SEPARATOR$currency"
        }
    }
    return SpannableString(out)
}

fun BigDecimal.formatWithDecimalFormat(
    decimalFormat: DecimalFormat,
    currency: CharSequence? = getCurrency()
): String {
    return "${decimalFormat.format(this)} $currency"
}


/**
 * This format always shows two fraction digits with a dot decimal and space grouping. Because
 * isParseBigDecimal is set, parse returns BigDecimal values.
 */
fun getDefaultDecimalFormat(): DecimalFormat {
    val otherSymbols = DecimalFormatSymbols.getInstance()
    otherSymbols.groupingSeparator = ' '
    otherSymbols.decimalSeparator = '.'
    val currencyFormat = DecimalFormat()
    currencyFormat.isParseBigDecimal = true
    currencyFormat.decimalFormatSymbols = otherSymbols
    currencyFormat.minimumFractionDigits = 2
    currencyFormat.maximumFractionDigits = 2
    return currencyFormat
}

fun BigDecimal?.convertToStringWithPattern(pattern: String?): String {
    val df = DecimalFormat(pattern)
    // A null amount gives an empty text; DecimalFormat.format throws for null.
    return if (this == null) "" else df.format(this)
}

/**
 * Converts String to BigDecimal after removing the non-breaking space group separator
 * and replacing the comma decimal separator with a dot.
 * Returns nullable variant of converted String
 */
fun String?.toBigDecimalSafe(): BigDecimal? = this?.replace(SPACE_SEPARATOR.toString(), "")?.replace(",", ".")?.toBigDecimalOrNull()


private const val SPACE_SEPARATOR = '\u00A0'
private const val RUB = "\u20BD"
private const val FRACTION_LENGTH = 2
private const val PERCENT_SYMBOL = "%"
