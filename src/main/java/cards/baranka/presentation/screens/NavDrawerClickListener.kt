/*
 * On a click, hides the keyboard, clears toolbar focus and opens MainActivity's navigation drawer;
 * with no attached activity, the drawer step is skipped.
 */
package cards.baranka.presentation.screens

import android.view.View
import androidx.appcompat.widget.Toolbar
import cards.baranka.presentation.activities.MainActivity

internal class NavDrawerClickListener(
    private val toolbar: Toolbar,
    private val screen: MoneyTakeScreen,
) : View.OnClickListener {
    override fun onClick(view: View) {
        screen.hideKeyboard()
        toolbar.clearFocus()
        (screen.activity as MainActivity?)?.openNavDrawer()
    }
}
