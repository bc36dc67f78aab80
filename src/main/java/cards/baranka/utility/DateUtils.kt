/*
 * Parses stringDate with the caller's formatter, throwing instead of returning null when the text
 * cannot be parsed.
 */
package cards.baranka.utility

import java.text.SimpleDateFormat
import java.util.Date

fun parseInput(formatter: SimpleDateFormat, stringDate: String?): Date =
    formatter.parse(stringDate)
