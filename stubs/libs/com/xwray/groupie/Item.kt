// Stand-in for Groupie (com.xwray.groupie), which is not served here.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** One row of a [GroupAdapter]: its layout, how to make its holder, and how to bind it. */
abstract class Item<VH : RecyclerView.ViewHolder> {

    abstract fun getLayout(): Int

    abstract fun createViewHolder(itemView: View): VH

    abstract fun bind(viewHolder: VH, position: Int)

    open fun getId(): Long = RecyclerView.NO_ID
}
