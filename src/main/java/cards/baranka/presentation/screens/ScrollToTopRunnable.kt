/*
 * Scrolls the given view to its top-left when run and does nothing if the view is null.
 */
package cards.baranka.presentation.screens

import android.widget.ScrollView

class ScrollToTopRunnable(private val scrollView: ScrollView?): Runnable{
    override fun run() {
        scrollView?.scrollTo(0, 0)
    }
}
