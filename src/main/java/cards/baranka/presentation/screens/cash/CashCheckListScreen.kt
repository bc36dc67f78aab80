/*
 * Shows the client checks loaded by CashCheckListViewModel and opens a check's QR screen on tap.
 * The view model's state reaches render through channel, and render sets the progress bar, the
 * list and the pretext text together. The Groupie adapter lives as long as the fragment and is
 * attached to each new RecyclerView. A tap asks TaxiApi for that check and, when the reply has a
 * URL, asks OnlineCashActivity to show CashQRScreen.
 */
package cards.baranka.presentation.screens.cash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackGetClientCheck
import cards.baranka.data.dataModels.ApiResponseGetClientCheck
import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.Resource
import cards.baranka.framework.extensions.toast
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.adapters.DashboardCheckListRecyclerView
import cards.baranka.presentation.screens.Screen

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The client checks with the server's pretext; a row opens the check's QR code.
 */
class CashCheckListScreen : Screen(), DashboardCheckListRecyclerView.CheckListItemClickListener {

    private val viewModel: CashCheckListViewModel by viewModel()

    private val adapter = GroupAdapter<ViewHolder>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cash_check_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.checkListRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CashCheckListScreen.adapter
        }
        // The subscription is bound to the view's lifecycle owner, so it ends when this view is
        // destroyed.
        viewModel.channel.observe(viewLifecycleOwner) { state -> render(state) }
    }

    override fun onStart() {
        super.onStart()
        (activity as? OnlineCashActivity)?.apply {
            setMenuHeaderVisibility(true)
            setToolbarTitle(getString(R.string.cash_check_list_title))
        }
    }

    private fun render(state: CashCheckListViewState) {
        val root = view ?: return
        root.findViewById<ProgressBar>(R.id.checkListProgress).visibility =
            if (state.checks is Resource.Loading) View.VISIBLE else View.GONE

        val checks = state.checks
        // Every state but Success empties the list, and a Success with null data does too; for
        // example, the Empty set after a failed request shows no rows.
        val items = if (checks is Resource.Success) checks.data.orEmpty() else emptyList()
        // Each item becomes a row that reports clicks back to this screen.
        adapter.update(items.map { DashboardCheckListRecyclerView(it, this) })

        val pretext = state.pretext
        // Success shows the pretext, or nothing when it is null; Error shows its message; Loading
        // and any other state blank the field.
        root.findViewById<TextView>(R.id.checkListPretext).text = when (pretext) {
            is Resource.Success -> pretext.data.orEmpty()
            is Resource.Error -> pretext.message
            else -> ""
        }
    }

    override fun onCheckListItemClick(clientCheck: ClientChecks.Response.Item) {
        // The check is requested from the server by the user's phone, customer id and the row's
        // check id, because CashQRScreen.getInstance takes a URL that only this reply carries.
        TaxiApi.getBClientCheck(UserInfo.phone, UserInfo.customerId, clientCheck.id, object : ICallbackGetClientCheck {
            override fun Success(response: ApiResponseGetClientCheck.ClientCheck) {
                val url = response.url
                // A null or empty URL ends here with a toast, so no QR screen is opened.
                if (url.isNullOrEmpty()) {
                    activity?.toast(getString(R.string.cash_check_load_error))
                    return
                }
                (activity as? OnlineCashActivity)?.createFragment(
                    CashQRScreen.getInstance(
                        clientCheck.id,
                        clientCheck.date,
                        url,
                        OnlineCashActivity.LastScreen.CHECK_LIST.ordinal
                    )
                )
            }

            // fail shows the server's own message, while error shows a fixed text.
            override fun fail(error: String) {
                activity?.toast(error)
            }

            override fun error(throwable: Throwable) {
                activity?.toast(getString(R.string.cash_check_load_error))
            }
        })
    }

    /**
     * hide and show do nothing; visibility follows the fragment itself.
     */
    override fun hide() {}

    override fun show() {}

    override fun isCurrentScreenVisible(): Boolean = isVisible

    companion object {
        private const val FRAGMENT_TYPE_KEY = "fragmentType"

        /**
         * The fragment type is stored in the arguments under FRAGMENT_TYPE_KEY.
         */
        fun getInstance(fragmentType: Int): CashCheckListScreen = CashCheckListScreen().apply {
            arguments = Bundle().apply { putInt(FRAGMENT_TYPE_KEY, fragmentType) }
        }
    }
}
