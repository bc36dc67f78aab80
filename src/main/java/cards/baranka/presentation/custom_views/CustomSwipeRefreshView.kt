/*
 * Wraps one scrolling child in pull-to-refresh. onInterceptTouchEvent watches each gesture and
 * sets pulling once the finger moves down past the touch slop while the child is at its top and no
 * refresh is running. From then on, onTouchEvent gets the events, and on release past 64dp it sets
 * isRefreshing and calls the listener. The caller must set isRefreshing back to false to hide the
 * spinner and allow the next pull.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

import cards.baranka.utility.dp

/**
 * Pull-to-refresh around one scrolling child: pulling down past 64dp while the child is at its top
 * shows the spinner and calls the listener; `isRefreshing = false` hides the spinner.
 */
class CustomSwipeRefreshView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var listener: (() -> Unit)? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Y of the gesture's ACTION_DOWN, used by both touch handlers to measure the pull.
     */
    private var downY = 0f
    private var pulling = false
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }

    var isRefreshing: Boolean = false
        set(value) {
            field = value
            spinner.visibility = if (value) View.VISIBLE else View.GONE
        }

    fun setOnRefreshListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Added after inflation, so it comes after the XML children and is drawn above them.
        addView(spinner, LayoutParams(40.dp, 40.dp, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = 16.dp })
    }

    /**
     * The spinner is skipped; canScrollVertically(-1) is true while a child can still scroll up,
     * meaning it is not at its top.
     */
    private fun canChildScrollUp() = (0 until childCount).any { getChildAt(it) !== spinner && getChildAt(it).canScrollVertically(-1) }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                pulling = false
            }
            MotionEvent.ACTION_MOVE ->
                if (!isRefreshing && !canChildScrollUp() && ev.y - downY > touchSlop) pulling = true
        }
        // Returning true takes the rest of the gesture from the child.
        return pulling
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Claims the gesture when no child did, so later moves and the release come here.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                // A release past the slop but short of 64dp ends the pull without a refresh.
                if (pulling && ev.y - downY > 64.dp) {
                    isRefreshing = true
                    listener?.invoke()
                }
                pulling = false
            }
            MotionEvent.ACTION_CANCEL -> pulling = false
        }
        return true
    }
}
