/*
 * Feeds a spinner a list of selection options and puts one blank entry at position 0, before the
 * real items. getCount adds one for that entry, and getItem and getView shift every other position
 * down by one. The blank entry is a zero-height TextView tagged with its own holder class, so
 * recycled views are never mixed between it and real rows. Drop-down rows reuse getView.
 */
package cards.baranka.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import cards.baranka.data.dataModels.DictionaryItemSelectionOption

class BankItemAdapter(context: Context, private val textViewResourceId: Int, private val items: List<DictionaryItemSelectionOption>) :
    ArrayAdapter<DictionaryItemSelectionOption>(context, textViewResourceId, items) {

    private val inflater = LayoutInflater.from(context)

    /**
     * The extra one is the blank leading entry; with 3 items the count is 4.
     */
    override fun getCount(): Int = items.size + 1

    /**
     * Position 0 builds a new empty option on every call; position 3 maps to items[2].
     */
    override fun getItem(position: Int): DictionaryItemSelectionOption =
        if (position == 0) {
            DictionaryItemSelectionOption(
                "",
                ""
            )
        } else {
            items[position - 1]
        }

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : TextView? =
        if (position == 0) {
            getFirstTextView(convertView)
        } else {
            getTextView(convertView, parent, position - 1)
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) : TextView? =
        getView(position, convertView, parent)

    private fun getFirstTextView(convertView: View?): TextView? {
        var view = convertView as? TextView

        // A recycled real row, tagged ViewHolder, is replaced rather than reused, so the blank
        // entry never shows an old title.
        if (view?.tag !is FirstViewHolder) {
            view = TextView(context)
            // Zero height keeps the leading entry from taking visible space.
            view.height = 0
            val holder = FirstViewHolder()
            holder.textView = view
            view.tag = holder
        }

        return view
    }

    private fun getTextView(convertView: View?, parent: ViewGroup, position: Int): TextView? {
        var view = convertView as? TextView
        val holder: ViewHolder
        val tag = view?.tag

        // This branch also covers a null convertView and one tagged FirstViewHolder.
        if (tag !is ViewHolder) {
            view = inflater.inflate(
                textViewResourceId,
                parent,
                false
            ) as TextView

            holder = ViewHolder()
            holder.textView = view
            view.tag = holder
        } else {
            holder = tag
        }

        // The position was already shifted by the caller, so it indexes items directly.
        holder.textView.text = items[position].title

        return view
    }

    private class ViewHolder {
        lateinit var textView: TextView
    }

    private class FirstViewHolder {
        lateinit var textView: TextView
    }
}
