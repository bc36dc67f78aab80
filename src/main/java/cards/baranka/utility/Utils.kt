/*
 * Display and formatting helpers. The amount formatter works from a value rounded to two decimals,
 * writes the fraction after a comma, and groups the integer digits with spaces once there are more
 * than four.
 */
package cards.baranka.utility

import android.content.res.Resources
import android.os.Build

import cards.baranka.presentation.utils.getCurrency

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat

import kotlin.math.abs

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun BigDecimal.format(shouldRoundInt: Boolean = false, shouldRoundZero: Boolean = true): String {
    val right = this
        .setScale(2, RoundingMode.HALF_UP)
    // Anything that rounds to zero, such as 0.004, returns "0", or "0,00" when shouldRoundZero is
    // false.
    if (right.stripTrailingZeros() == BigDecimal.ZERO) {
        return if (shouldRoundZero) "0" else "0,00"
    }

    val decimal = right.remainder(BigDecimal.ONE)
    val fraction = StringBuilder(decimal.toString())
    // With shouldRoundInt, 5.00 becomes "5" instead of "5,00".
    val fractionResult = if (shouldRoundInt && decimal.stripTrailingZeros() == BigDecimal.ZERO) {
        ""
    } else {
        // drop the leading "0." or "-0." of the fractional part
        if (this >= BigDecimal.ZERO) {
            fraction.delete(0, 2)
        } else {
            // For -1.5, the remainder prints as "-0.50", so three characters are dropped, leaving
            // "50".
            fraction.delete(0, 3)
        }
        "," + fraction
    }

    val integerPartInt = right.toInt()
    // A negative amount above -1 has the integer part 0, which carries no sign of its own.
    var integer = if (integerPartInt == 0 && right.signum() < 0) "-0" else integerPartInt.toString()

    val absInteger = abs(integerPartInt).toString()
    // For 12345.6, the locale's grouping separator is used. Only comma separators become spaces,
    // giving "12 345,60".
    if (absInteger.length > 4) {
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.maximumFractionDigits = 2
        integer = numberFormat.format(right.toInt())
        integer = integer.replace(",", " ")
    }

    return integer + fractionResult
}

fun BigDecimal.moneyFormat(shouldRoundInt: Boolean = false): String {
    val currency = getCurrency()
    return "${format(shouldRoundInt)} $currency"
}

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // When the model name already starts with the manufacturer, it is used alone so the
    // manufacturer does not appear twice.
    return if (model.startsWith(manufacturer, ignoreCase = true)) {
        model
    } else {
        manufacturer + " " + model
    }.capitalize()
}
