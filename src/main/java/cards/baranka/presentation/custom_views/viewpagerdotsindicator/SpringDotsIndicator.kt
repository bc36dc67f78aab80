/*
 * Draws one 8dp dot per page with 8dp gaps, centred horizontally, and fills the dot at selectedDot
 * dark. attachToRecyclerView sets dotCount from the adapter's item count and selectedDot from the
 * position of the view the snap helper picks, on each scroll and once when attached. attached
 * keeps the recycler and its listener so a second attach removes the first listener.
 */
package cards.baranka.presentation.custom_views.viewpagerdotsindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.utility.dp

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
class SpringDotsIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var dotCount = 0
        set(value) {
            field = value
            // The count changes the measured width, so layout runs again, while a new selection
            // only needs a redraw.
            requestLayout()
            invalidate()
        }

    var selectedDot = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Internal so the top-level attachToRecyclerView can read and replace it.
     */
    internal var attached: Pair<RecyclerView, RecyclerView.OnScrollListener>? = null

    private val dotSize = 8.dp
    private val dotGap = 8.dp
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Three dots measure 3×8 + 2×8 = 40dp wide; zero dots give no width but still the dot
        // height plus padding.
        val width = if (dotCount == 0) 0 else dotCount * dotSize + (dotCount - 1) * dotGap
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(dotSize + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Centres the row: in a view 100dp wide, 3 dots start at 30dp and have centres at 34, 50
        // and 66dp.
        val start = (width - (dotCount * dotSize + (dotCount - 1) * dotGap)) / 2f
        val radius = dotSize / 2f
        for (i in 0 until dotCount) {
            // A selectedDot outside 0 until dotCount leaves every dot light.
            paint.color = if (i == selectedDot) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(start + i * (dotSize + dotGap) + radius, height / 2f, radius, paint)
        }
    }
}

/**
 * The dots follow the recycler's items and the page that the snap helper settles on.
 */
fun SpringDotsIndicator.attachToRecyclerView(rv: RecyclerView, snap: PagerSnapHelper) {
    // Removes the listener of the previous attach so only one recycler drives the dots.
    attached?.let { (oldRv, oldListener) -> oldRv.removeOnScrollListener(oldListener) }
    val update = {
        dotCount = rv.adapter?.itemCount ?: 0
        val layoutManager = rv.layoutManager
        val snapView = layoutManager?.let { snap.findSnapView(it) }
        if (snapView != null) selectedDot = layoutManager.getPosition(snapView)
    }
    val listener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = update()
    }
    rv.addOnScrollListener(listener)
    attached = rv to listener
    // Runs once now so the dots match the recycler before any scroll.
    update()
}
