/*
 * When the PIN screen's fade-in ends, focuses the PIN field, then posts CreatePinCodeRunnable on
 * the screen's handler 100 ms later.
 */
package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class CreatePinCodeAnimatorListener(internal val screen: RegistrationScreen) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        screen.createPinfocusLastCodeSlot()
        screen.handler.postDelayed(CreatePinCodeRunnable(this), 100L)
    }
}
