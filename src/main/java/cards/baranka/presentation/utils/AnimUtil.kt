package cards.baranka.presentation.utils

import android.animation.ValueAnimator

object AnimUtil {
    /**
     * Runs the animator for durationMs, passing each frame to listener.
     */
    fun animate(animator: ValueAnimator, durationMs: Long, listener: ValueAnimator.AnimatorUpdateListener) {
        animator.duration = durationMs
        animator.addUpdateListener(listener)
        animator.start()
    }
}
