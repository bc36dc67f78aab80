/*
 * Pops back-stack entries down to from. With five entries and from 2, three asynchronous pops
 * leave two.
 */
package cards.baranka.utility

import androidx.fragment.app.FragmentManager

fun clearFragmentContainer(manager: FragmentManager?, from: Int) {
    if (manager != null) {
        if (manager.backStackEntryCount != 0) {
            for (i in from until manager.backStackEntryCount) {
                manager.popBackStack()
            }
        }
    }
}
