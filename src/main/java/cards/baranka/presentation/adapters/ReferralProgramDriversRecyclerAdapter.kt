/*
 * Lists the drivers in a referral period, one row each. A row shows the name, the bonus, the
 * creation date, the number of trips and the trips total. Values are assigned to the TextViews as
 * given, with no formatting here.
 */
package cards.baranka.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod

class ReferralProgramDriversRecyclerAdapter(private val itemList: ArrayList<ApiResponseReferralHistoryByPeriod.Drivers>) :
    RecyclerView.Adapter<ReferralProgramDriversRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_driver_bonus, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Each bind looks up all five TextViews again, because the holder keeps only the row view.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemDriver.findViewById<TextView>(R.id.driverName).text =
            itemList[position].driverName
        holder.itemDriver.findViewById<TextView>(R.id.bonusAmount).text =
            itemList[position].bonus
        holder.itemDriver.findViewById<TextView>(R.id.date).text =
            itemList[position].driverCreationDate
        holder.itemDriver.findViewById<TextView>(R.id.tripsNumber).text =
            itemList[position].tripsCount
        holder.itemDriver.findViewById<TextView>(R.id.tripsAmount).text =
            itemList[position].tripsSum
    }

    /**
     * Wraps the row view inflated from item_driver_bonus.
     */
    class ViewHolder(val itemDriver: View) : RecyclerView.ViewHolder(itemDriver)
}
