package cards.baranka.presentation.screens

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cards.baranka.utility.dp

/**
 * The cards are 32dp narrower than the screen: 16dp on each side centres each one on its page.
 */
class CardsItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = 16.dp
        outRect.right = 16.dp
    }
}
