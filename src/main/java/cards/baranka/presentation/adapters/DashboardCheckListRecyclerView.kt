/*
 * Binds one client check as a Groupie row. The row shows the date, the amount with the currency
 * sign, the aggregator, the id and the state text. The state text takes the colour that the check
 * supplies. A tap on the row is passed with the check to the optional listener. getLayout and
 * createViewHolder tell Groupie which view to inflate and how to wrap it.
 */
package cards.baranka.presentation.adapters

import android.graphics.Color
import android.view.View
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.presentation.utils.currency

import com.xwray.groupie.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

class DashboardCheckListRecyclerView(
    private val clientCheck: ClientChecks.Response.Item,
    private val clickListener: CheckListItemClickListener?
) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.containerView.findViewById<TextView>(R.id.checkDate).text =
            clientCheck.date

        // Drops a trailing ".0" from the amount's text. For example, 150.0 shows as "150" followed
        // by currency.
        val amountString = String.format("%s $currency",
            clientCheck.amount.toString().removeSuffix(".0")
        )
        viewHolder.containerView.findViewById<TextView>(R.id.checkAmount).text = amountString
        viewHolder.containerView.findViewById<TextView>(R.id.checkAggregator).text =
            clientCheck.aggregator
        // For example, an id of 42 shows as "# 42".
        viewHolder.containerView.findViewById<TextView>(R.id.checkId).text = String.format("# %s",
            clientCheck.id
        )
        viewHolder.containerView.findViewById<TextView>(R.id.checkState).text =
            clientCheck.state
        // Color.parseColor throws IllegalArgumentException unless stateColor is a colour string it
        // accepts, such as "#RRGGBB".
        viewHolder.containerView.findViewById<TextView>(R.id.checkState).setTextColor(
            Color.parseColor(clientCheck.stateColor)
        )
        // With a null listener, the tap does nothing.
        viewHolder.itemView.setOnClickListener {
            clickListener?.onCheckListItemClick(clientCheck)
        }
    }

    /**
     * The id comes from the check's id, so each check keeps its own item id.
     */
    override fun getId(): Long {
        return clientCheck.id.hashCode().toLong()
    }

    override fun getLayout(): Int {
        return R.layout.item_client_check_dashboard
    }

    override fun createViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    /**
     * Implemented by whoever shows the list, to receive the tapped check.
     */
    interface CheckListItemClickListener {
        fun onCheckListItemClick(clientCheck: ClientChecks.Response.Item)
    }
}
