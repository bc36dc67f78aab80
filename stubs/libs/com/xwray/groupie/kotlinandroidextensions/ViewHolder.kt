// Stand-in for Groupie's kotlin-android-extensions module (com.xwray.groupie), which is not
// served here.
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holder that exposes its row view as [containerView]. */
open class ViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView)
