/*
 * Shows the conditions of a referral program, one row for each. Each row carries the done value,
 * the required value and the name, plus an icon taken from the two drawables passed in. Both
 * drawables come from the caller, so this adapter loads no resources of its own.
 */
package cards.baranka.presentation.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod

class ReferralProgramConditionsRecyclerAdapter(
    private val itemList: ArrayList<ApiResponseReferralHistoryByPeriod.Conditions>,
    private val iconDone: Drawable,
    private val iconNotDone: Drawable,
) :
    RecyclerView.Adapter<ReferralProgramConditionsRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_condition_bonus, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.condition.findViewById<TextView>(R.id.conditionDone).text =
            itemList[position].doneValue
        holder.condition.findViewById<TextView>(R.id.conditionRequired).text =
            itemList[position].totalValue
        holder.condition.findViewById<TextView>(R.id.conditionLabel).text =
            itemList[position].name
        // isDone is compared as text, and only exactly "1" counts as done. Any other value, such
        // as "0" or "true", gets iconNotDone. Both branches set the icon, so a recycled row never
        // keeps the icon of a condition it showed before.
        if (itemList[position].isDone == "1") {
            holder.condition
                .findViewById<ImageView>(R.id.conditionImage)
                .setImageDrawable(iconDone)
        } else {
            holder.condition
                .findViewById<ImageView>(R.id.conditionImage)
                .setImageDrawable(iconNotDone)
        }
    }

    /**
     * Holds the inflated row; its child views are looked up again on every bind.
     */
    class ViewHolder(val condition: View) : RecyclerView.ViewHolder(condition)
}
