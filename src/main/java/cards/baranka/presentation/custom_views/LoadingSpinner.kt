/*
 * Turns the image endlessly around its own centre, one full turn per second at an even speed, from
 * startAnimation until stopAnimation clears it.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that turns round while something loads.
 */
class LoadingSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun startAnimation() {
        // Any animation already set on the view makes this call do nothing, so repeated calls
        // don't restart the turn.
        if (animation != null) return
        startAnimation(
            RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 1000
                repeatCount = Animation.INFINITE
                interpolator = LinearInterpolator()
            }
        )
    }

    fun stopAnimation() {
        clearAnimation()
    }
}
