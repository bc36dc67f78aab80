/*
 * Consumes every editor action by returning true, so the keyboard's action key triggers nothing
 * else.
 */
package cards.baranka.presentation.screens.registration

import android.view.KeyEvent
import android.widget.TextView

internal object TextCodeActionListener : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return true
    }
}
