/*
 * Shows the referral bonus history for a chosen period. loadPeriods fills the spinner from the
 * server; setting its adapter selects the first entry, and the spinner reports that choice, which
 * loads the first period's history. Each later choice loads its period through loadHistory and
 * showHistory. Both requests share one progress bar and show a toast on failure. showHistory
 * rebuilds the total, the conditions and the drivers on every reply.
 */
package cards.baranka.presentation.screens.referral

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackReferralHistoryByPeriod
import cards.baranka.data.callbacks.ICallbackReferralPeriods
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod
import cards.baranka.data.dataModels.ApiResponseReferralPeriods
import cards.baranka.data.local.AppPage
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.toast
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.adapters.ReferralProgramConditionsRecyclerAdapter
import cards.baranka.presentation.adapters.ReferralProgramDriversRecyclerAdapter
import cards.baranka.presentation.screens.Screen

/**
 * Bonuses for invited drivers: the periods come from the server, and the chosen period's
 * conditions, drivers and total bonus are shown.
 */
class ReferralBonusesScreen : Screen() {

    /**
     * Kept in the spinner's order, so a selected position indexes this list directly.
     */
    private var periods: List<ApiResponseReferralPeriods.Period> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_referral_bonuses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.referralBonusesMenu).setOnClickListener {
            (activity as? MainActivity)?.openNavDrawer()
        }
        // An empty page title falls back to the REFERAL_BONUSES page's lastTitle.
        view.findViewById<TextView>(R.id.referralBonusesTitle).text =
            getTitleFromAppPage(AppPage.REFERAL_BONUSES).ifEmpty { AppPage.REFERAL_BONUSES.lastTitle }
        // Layout managers are set now; the adapters come only with the first history reply.
        view.findViewById<RecyclerView>(R.id.referralConditions).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.referralDrivers).layoutManager = LinearLayoutManager(context)
        view.findViewById<Spinner>(R.id.referralPeriods).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // getOrNull ignores a position that has no matching period.
                periods.getOrNull(position)?.let { loadHistory(it) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Periods load after the listener is in place, so the first automatic selection is not
        // missed.
        loadPeriods()
    }

    private fun loadPeriods() {
        setLoading(true)
        TaxiApi.getReferralPeriods(object : ICallbackReferralPeriods {
            override fun Success(periods: List<ApiResponseReferralPeriods.Period>) {
                setLoading(false)
                // Stored before the adapter is set, because the selection callback reads this
                // list.
                this@ReferralBonusesScreen.periods = periods
                // With no view, the periods are still kept but the spinner stays empty.
                val spinner = view?.findViewById<Spinner>(R.id.referralPeriods) ?: return
                // A period without a name shows as an empty entry.
                spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_dropdown_item, periods.map { it.name.orEmpty() })
            }

            override fun fail(error: String) {
                setLoading(false)
                activity?.toast(error)
            }

            override fun error(throwable: Throwable) {
                setLoading(false)
                activity?.toast(getString(R.string.referral_load_error))
            }
        })
    }

    private fun loadHistory(period: ApiResponseReferralPeriods.Period) {
        setLoading(true)
        // Only the period's start and end go to the server.
        TaxiApi.getReferralHistoryByPeriod(period.start, period.end, object : ICallbackReferralHistoryByPeriod {
            override fun Success(history: ApiResponseReferralHistoryByPeriod.HistoryByPeriod) {
                setLoading(false)
                showHistory(history)
            }

            override fun fail(error: String) {
                setLoading(false)
                activity?.toast(error)
            }

            override fun error(throwable: Throwable) {
                setLoading(false)
                activity?.toast(getString(R.string.referral_load_error))
            }
        })
    }

    private fun showHistory(history: ApiResponseReferralHistoryByPeriod.HistoryByPeriod) {
        val root = view ?: return
        val context = root.context
        root.findViewById<TextView>(R.id.referralTotalBonus).text =
            getString(R.string.referral_total_bonus, history.totalBonus.orEmpty())
        // Each reply gets new adapters over copies of the lists, with absent lists treated as
        // empty; the conditions adapter also gets the done and not-done icons.
        root.findViewById<RecyclerView>(R.id.referralConditions).adapter = ReferralProgramConditionsRecyclerAdapter(
            ArrayList(history.conditions.orEmpty()),
            ContextCompat.getDrawable(context, R.drawable.ic_condition_done)!!,
            ContextCompat.getDrawable(context, R.drawable.ic_condition_not_done)!!
        )
        root.findViewById<RecyclerView>(R.id.referralDrivers).adapter =
            ReferralProgramDriversRecyclerAdapter(ArrayList(history.drivers.orEmpty()))
    }

    /**
     * Does nothing when the view is gone.
     */
    private fun setLoading(isLoading: Boolean) {
        view?.findViewById<ProgressBar>(R.id.referralBonusesProgress)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * hide and show do nothing; visibility follows the fragment.
     */
    override fun hide() {}

    override fun show() {}

    override fun isCurrentScreenVisible(): Boolean = isVisible

    companion object {
        /**
         * Creates the screen with no arguments.
         */
        fun newInstance(): ReferralBonusesScreen = ReferralBonusesScreen()
    }
}
