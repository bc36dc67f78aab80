/*
 * Fills a calendar picker column with values repeated over a fixed number of rows, so scrolling
 * seems endless. Each adapter position wraps onto the list by modulo. When isMonth is set, each
 * value is an index into a table of abbreviated Russian month names; otherwise the number is shown
 * as it is. setList swaps the values and rebinds every row.
 */
package cards.baranka.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R

class CalendarRecyclerAdapter(private var list: ArrayList<Int>, private val isMonth: Boolean) :
    RecyclerView.Adapter<CalendarRecyclerAdapter.ViewHolder>() {

    private var imageSize: Int = 0
    private val months = arrayOf("янв.","фев.","мар.","апр.","мая","июн.","июл.","авг.","сен.","окт.","нояб.","дек.")
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_dialog_calendar, viewGroup, false)
        return ViewHolder(view)
    }

    fun getItemText(position: Int): Int {

        // For example, with 12 values, position 25 gives index 1. The list must not be empty, or
        // the modulo throws ArithmeticException.
        val pos = position % list.size
        return list[pos]
    }

    fun setList(list: ArrayList<Int>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val listPosition = position % list.size
        val item = list[listPosition]

        if (isMonth) {
            // Values must lie in 0..11 here, as indexes into months.
            val text = months[item]
            (holder.itemCalendarView.findViewById(R.id.itemCalendarText) as TextView).text = text
        } else {
            (holder.itemCalendarView.findViewById(R.id.itemCalendarText) as TextView).text =
                item.toString()
        }
    }

    override fun getItemCount(): Int {
        // The count stays at 3000 whatever the list size, and the modulo in onBindViewHolder
        // repeats the values across it.
        return 3000 //кол-во смещения
    }


    class ViewHolder(val itemCalendarView: View) : RecyclerView.ViewHolder(itemCalendarView)
}
