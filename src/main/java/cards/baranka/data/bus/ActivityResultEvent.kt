/*
 * Bundles an activity result's request code, result code and optional Intent into one value.
 */
package cards.baranka.data.bus

import android.content.Intent

data class ActivityResultEvent(val requestCode : Int,
                               val resultCode : Int,
                               val data: Intent?)
