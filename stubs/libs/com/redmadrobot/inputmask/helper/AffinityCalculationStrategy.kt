// Stand-in for input-mask-android (com.redmadrobot.inputmask), which is not served here.
package com.redmadrobot.inputmask.helper

import com.redmadrobot.inputmask.model.CaretString

/** How well a mask fits a text; the listener formats with the best-fitting mask. */
enum class AffinityCalculationStrategy {
    /** Length of the common prefix of the text and the mask's formatting of it. */
    PREFIX;

    fun calculateAffinity(mask: Mask, text: CaretString, autocomplete: Boolean): Int =
        mask.apply(text, autocomplete).formattedText.string.commonPrefixWith(text.string).length
}
