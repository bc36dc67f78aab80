// Stand-in for input-mask-android (com.redmadrobot.inputmask), which is not served here.
package com.redmadrobot.inputmask.helper

import com.redmadrobot.inputmask.model.CaretString

/**
 * A text mask such as "{+7} ([000]) [000]-[00]-[00]". Inside [] each 0 is a digit slot (the
 * only slot kind the app's masks use). Text inside {} is fixed and part of the extracted value;
 * any other text is a fixed separator that is shown but not extracted.
 */
class Mask(format: String) {

    /** [formattedText] is the text as shown, [extractedValue] the typed value alone. */
    data class Result(
        val formattedText: CaretString,
        val extractedValue: String,
        val complete: Boolean
    )

    private class Slot(val char: Char, val fixed: Boolean, val extracted: Boolean)

    private val slots: List<Slot> = parse(format)

    /**
     * Formats [text]: fixed characters are put in (or taken over when typed), characters a slot
     * cannot take are dropped. With [autocomplete], fixed characters that follow the last
     * typed one are added too. Complete means no required slot is left empty.
     */
    fun apply(text: CaretString, autocomplete: Boolean): Result {
        val input = text.string
        val caret = text.caretPosition
        val out = StringBuilder()
        val value = StringBuilder()
        var caretOut = 0
        var i = 0
        var s = 0
        while (s < slots.size) {
            val slot = slots[s]
            if (i >= input.length) {
                if (!(autocomplete && slot.fixed)) break
                out.append(slot.char)
                if (slot.extracted) value.append(slot.char)
                if (caret >= input.length) caretOut = out.length
                s++
                continue
            }
            val c = input[i]
            val beforeCaret = i < caret
            when {
                slot.fixed -> {
                    out.append(slot.char)
                    if (slot.extracted) value.append(slot.char)
                    if (c == slot.char) i++
                    if (beforeCaret) caretOut = out.length
                    s++
                }
                c.isDigit() -> {
                    out.append(c)
                    value.append(c)
                    if (beforeCaret) caretOut = out.length
                    i++
                    s++
                }
                else -> i++
            }
        }
        val complete = slots.subList(s, slots.size).all { it.fixed }
        return Result(CaretString(out.toString(), caretOut), value.toString(), complete)
    }

    /** The mask with sample characters in its slots, e.g. "+7 (000) 000-00-00". */
    fun placeholder(): String = slots.joinToString("") { it.char.toString() }

    private fun parse(format: String): List<Slot> {
        val result = ArrayList<Slot>()
        var block = ' '
        for (ch in format) {
            when {
                block == ' ' && (ch == '[' || ch == '{') -> block = ch
                block == '[' && ch == ']' || block == '{' && ch == '}' -> block = ' '
                block == '[' -> result.add(Slot(ch, false, true))
                else -> result.add(Slot(ch, true, block == '{'))
            }
        }
        return result
    }
}
