/*
 * Wraps a root view of type V and gives screen logic visibility toggling, typed view lookup,
 * resource access and dp conversion through it. Hiding uses GONE, so a hidden screen takes no
 * layout space, and only VISIBLE counts as shown.
 */
package cards.baranka.presentation.screens

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View

abstract class ScreenView<V: View>(internal val screenView: V) {
    fun show() {
        screenView.visibility = View.VISIBLE
    }

    fun hide() {
        screenView.visibility = View.GONE
    }

    fun isCurrentScreenVisible() = screenView.visibility == View.VISIBLE

    fun <T: View> findView(id: Int): T {
        return screenView.findViewById(id)
    }

    fun color(id: Int): Int {
        return screenView.context.resources.getColor(id)
    }

    fun string(id: Int): String {
        return screenView.context.resources.getString(id)
    }

    fun dpToPx(dp: Float): Float {
        val displayMetrics = screenView.resources.displayMetrics
        return dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}

/**
 * T is fixed by the caller's expected type.
 */
fun <T : View> Context.findView(id: Int): T = (this as Activity).findViewById(id)
