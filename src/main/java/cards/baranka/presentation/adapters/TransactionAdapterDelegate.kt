/*
 * Binds the rows of a card's transactions within a mixed List<Any>, leaving items of other types
 * to other delegates. A row shows the date, the description and the formatted amount, with
 * negative amounts in red.
 */
package cards.baranka.presentation.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseTransactions
import cards.baranka.extensions.inflate
import cards.baranka.presentation.utils.formatAmount

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate

/**
 * A row of a card's transactions: date, description and the amount, debits in red.
 */
class TransactionAdapterDelegate : AdapterDelegate<List<Any>>() {

    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        // Claims only positions that hold a Transaction, so the cast in onBindViewHolder cannot
        // fail.
        return items[position] is ApiResponseTransactions.Transaction
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_transaction))
    }

    override fun onBindViewHolder(
        items: List<Any>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: List<Any>
    ) {
        val transaction = items[position] as ApiResponseTransactions.Transaction
        val view = holder.itemView
        // A null or unparseable amount string becomes null; formatAmount gets it as is, and the
        // text stays black.
        val amount = transaction.amount?.toBigDecimalOrNull()
        view.findViewById<TextView>(R.id.transaction_date).text = transaction.date
        view.findViewById<TextView>(R.id.transaction_description).text = transaction.description
        view.findViewById<TextView>(R.id.transaction_amount).apply {
            text = formatAmount(amount)
            // Only a negative sum is red: "-150.00" turns red, while "0" and "150" stay black.
            setTextColor(if (amount != null && amount.signum() < 0) Color.RED else Color.BLACK)
        }
    }

    /**
     * Holds no view references, so the three text views are looked up again on each bind.
     */
    private class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
