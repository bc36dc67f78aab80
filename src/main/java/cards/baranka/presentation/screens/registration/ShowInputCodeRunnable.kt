/*
 * Runs on the screen's main-thread handler to show the code screen. It makes the screen visible,
 * sets the hint text and hint color, and fades the screen in over 250 ms. When the fade ends it
 * focuses the code field, and focuses it again 100 ms later. It also passes the screen to
 * AuthorizeActivity.recSetEnabled with true, posts DelayedInputCodeRunnable after 100 ms and
 * starts the resend-button cooldown.
 */
package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

import androidx.core.content.ContextCompat

import cards.baranka.R
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.utils.AnimUtil

internal class ShowInputCodeRunnable(internal val screen: RegistrationScreen) : Runnable {
    override fun run() {
        // The non-null reads need onViewCreated to have already set these views.
        screen.inputCodeScreen!!.visibility = View.VISIBLE
        screen.inputCodeHint!!.text = "Введите код подтверждения"
        screen.inputCodeHint!!.setTextColor(ContextCompat.getColor(screen.activityContext,
                R.color.colorCodeHint))
        val show: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        show.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                screen.focusLastCodeSlot()
                screen.handler.postDelayed(object : Runnable {
                    override fun run() {
                        screen.focusLastCodeSlot()
                    }
                }, 100L)
            }
        })
        AnimUtil.animate(show, 250, screen.inputCodeScreenAlphaAnim)
        AuthorizeActivity.recSetEnabled(screen.inputCodeScreen!!, true)
        screen.handler.postDelayed(DelayedInputCodeRunnable(this), 100L)
        screen.refreshResendCodeButton()
    }
}
