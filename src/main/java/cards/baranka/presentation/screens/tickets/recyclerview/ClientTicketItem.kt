/*
 * Shows one client ticket as a Groupie list row. Groupie calls getLayout to inflate the row,
 * createViewHolder to wrap it, and then bind, which fills in the date, amount, aggregator, id and
 * a coloured status. setSuffixToAmount turns the amount into text with at most two fraction digits
 * and adds the currency from getCurrency.
 */
package cards.baranka.presentation.screens.tickets.recyclerview

import android.graphics.Color
import android.view.View
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.presentation.utils.getCurrency

import com.xwray.groupie.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

class ClientTicketItem(private val clientTicket: ClientTicketsRest.Response.Item) : Item<ViewHolder>() {

    // The id comes from the ticket's id, so each ticket keeps its own item id.
    override fun getId() = clientTicket.id.hashCode().toLong()

    override fun getLayout() = R.layout.item_client_ticket

    override fun bind(viewHolder: ViewHolder, position: Int) {
       viewHolder.containerView.findViewById<TextView>(R.id.dateTv).text = clientTicket.date
       // The amount goes through BigDecimal and stripTrailingZeros before the currency is added.
       // For example, 1500.50 becomes "1500.5" and then "1500.5 ₽ ".
       viewHolder.containerView.findViewById<TextView>(R.id.sumTv).text = setSuffixToAmount(clientTicket.amount.toBigDecimal().stripTrailingZeros().toPlainString())
       viewHolder.containerView.findViewById<TextView>(R.id.taxiNameTv).text = clientTicket.aggregator
       viewHolder.containerView.findViewById<TextView>(R.id.clientTicketIdTv).text = String.format("# %s", clientTicket.id)
       viewHolder.containerView.findViewById<TextView>(R.id.ticketStatusTv).text = clientTicket.state
       // Color.parseColor throws IllegalArgumentException if it cannot read stateColor, so bind
       // needs a colour string it can parse.
       viewHolder.containerView.findViewById<TextView>(R.id.ticketStatusTv).setTextColor(Color.parseColor(clientTicket.stateColor))

    }

    override fun createViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    private fun setSuffixToAmount(balance: String): String {
        // Splits on a literal dot and drops empty trailing pieces, so "5." gives only ["5"] and
        // takes the no-fraction branch.
        val list = balance.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        val array = list.toTypedArray()
        val start = array[0]
        val end = if (array.size == 1 || array[1] == "00") {
            " ${getCurrency()} "
        } else {
            // Longer fractions are cut, not rounded. For example, "12.345" becomes "12.34 ₽ ".
            if (array[1].length > 2) {
                // Keep only the first two fraction digits
                var retval = "."
                array[1].forEachIndexed { i, c -> if (i < 2) retval += c }
                "$retval ${getCurrency()} "
            } else {
                ".${array[1]} ${getCurrency()} "
            }
        }
        return "$start$end"
    }
}
