package cards.baranka.presentation.screens

import android.app.Activity
import android.content.Context
import android.view.View

/**
 * Throws ClassCastException when the receiver Context is not an Activity.
 */
fun <T : View> Context.findView(id: Int): T = (this as Activity).findViewById(id)
