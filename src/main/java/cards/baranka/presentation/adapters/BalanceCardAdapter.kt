/*
 * Feeds card items into a RecyclerView through ListAdapter, treating two items as the same card
 * when their ids match and as unchanged only when they are fully equal. Every holder it creates
 * shares one loadingStates set and the onUpdateClick callback, so a tapped card stays marked as
 * loading until stopLoading clears the set. Spinners change only when holders are bound again.
 */
package cards.baranka.presentation.adapters

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.utility.dp

private typealias Card = ApiResponseClientCards.CardInfo

private val diffCallback = object : DiffUtil.ItemCallback<Card>() {
    override fun areItemsTheSame(oldItem: Card, newItem: Card) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Card, newItem: Card) = oldItem == newItem
}

class BalanceCardAdapter(
    private val onUpdateClick: (String) -> Unit
) : ListAdapter<Card, BalanceCardViewHolder>(diffCallback) {

    /**
     * Empties the shared set in place, so every holder sees the change, but views already spinning
     * keep spinning until they are rebound.
     */
    fun stopLoading() {
        loadingStates.clear()
    }

    private val loadingStates = mutableSetOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceCardViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.header_cards_dashboard,
            parent,
            false
        )
        view.apply {
            layoutParams = layoutParams.apply {
                width = Resources.getSystem().displayMetrics.widthPixels - 32.dp
            }
        }
        return BalanceCardViewHolder(view, onUpdateClick, loadingStates)
    }

    override fun onBindViewHolder(holder: BalanceCardViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    fun findItem(pos: Int): Card {
        return getItem(pos)
    }
}
