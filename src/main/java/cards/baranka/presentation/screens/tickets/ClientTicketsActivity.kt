/*
 * Draws the payout-request screen and redraws all of it from each TicketsViewModel state. The
 * tickets resource drives the spinner, the rows and the empty text, and the pretext resource
 * drives the header line. onCreate wires the views once and observes the view model's channel with
 * the activity as lifecycle owner. onRestart asks the view model to refresh, so coming back from
 * another activity reloads the data.
 */
package cards.baranka.presentation.screens.tickets

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.framework.Resource
import cards.baranka.presentation.screens.tickets.recyclerview.ClientTicketItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The user's payout requests with the server's pretext above them.
 */
class ClientTicketsActivity : AppCompatActivity() {

    private val viewModel: TicketsViewModel by viewModel()
    private val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_tickets)
        findViewById<Toolbar>(R.id.client_tickets_toolbar).setNavigationOnClickListener { finish() }
        val list = findViewById<RecyclerView>(R.id.client_tickets_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        val progress = findViewById<ProgressBar>(R.id.client_tickets_progress)
        val pretext = findViewById<TextView>(R.id.client_tickets_pretext)
        val empty = findViewById<TextView>(R.id.client_tickets_empty)

        // Each state is applied whole. Loading shows the spinner over an empty list. Success with
        // null data shows the empty text. Error hides the spinner and shows the empty text as
        // well.
        viewModel.channel.observe(this) { state ->
            val tickets = state.tickets
            progress.visibility = if (tickets is Resource.Loading) View.VISIBLE else View.GONE
            val items = if (tickets is Resource.Success) tickets.data.orEmpty() else emptyList()
            adapter.update(items.map { ClientTicketItem(it) })
            empty.visibility = if (tickets !is Resource.Loading && items.isEmpty()) View.VISIBLE else View.GONE
            // An Error pretext shows its message in place of the text, and Loading or any other
            // state clears it.
            pretext.text = when (val p = state.pretext) {
                is Resource.Success -> p.data.orEmpty()
                is Resource.Error -> p.message
                else -> ""
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs only when the activity comes back after being stopped, so the first
        // showing does not trigger this refresh.
        viewModel.refresh()
    }
}
