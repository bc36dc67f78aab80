// Stand-in for input-mask-android (com.redmadrobot.inputmask), which is not served here.
package com.redmadrobot.inputmask.helper

/** How well a mask fits a text; the app names only PREFIX and passes a single mask. */
enum class AffinityCalculationStrategy {
    PREFIX
}
