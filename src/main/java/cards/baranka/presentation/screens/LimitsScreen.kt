/*
 * Shows withdrawal limits and commission from an ApiResponseGetWithdrawLimits that newInstance
 * puts in the arguments. Once the view exists, rows and value texts are looked up. Amount strings
 * are parsed to BigDecimal after removing spaces, the texts are filled, and each row is shown only
 * when its value parsed and is positive. The toolbar back button and hide both lead to
 * onBackPressed.
 */
package cards.baranka.presentation.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseGetWithdrawLimits
import cards.baranka.extensions.visible
import cards.baranka.utility.moneyFormat
import java.math.BigDecimal

class LimitsScreen : Screen() {
    /**
     * These are set only in onViewCreated, and the later !! uses depend on that having run.
     */
    private var screen: ViewGroup? = null
    private var llDayLimit: ViewGroup? = null
    private var llMinApplication: ViewGroup? = null
    private var llMaxApplication: ViewGroup? = null
    private var llMinBalance: ViewGroup? = null
    private var llCommission: ViewGroup? = null
    private var llMinCommission: ViewGroup? = null

    private var tvDayLimitValue: TextView? = null
    private var tvMinApplicationValue: TextView? = null
    private var tvMaxApplicationValue: TextView? = null
    private var tvMinBalanceValue: TextView? = null
    private var tvCommissionValue: TextView? = null
    private var tvMinCommissionValue: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_limits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        screen = view.findViewById(R.id.llLimitRoot)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        llDayLimit = view.findViewById(R.id.llDayLimit)
        llMinApplication = view.findViewById(R.id.llMinApplication)
        llMaxApplication = view.findViewById(R.id.llMaxApplication)
        llMinBalance = view.findViewById(R.id.llMinBalance)
        llCommission = view.findViewById(R.id.llCommission)
        llMinCommission = view.findViewById(R.id.llMinCommission)

        tvDayLimitValue = view.findViewById(R.id.tvDayLimitValue)
        tvMinApplicationValue = view.findViewById(R.id.tvMinApplicationValue)
        tvMaxApplicationValue = view.findViewById(R.id.tvMaxApplicationValue)
        tvMinBalanceValue = view.findViewById(R.id.tvMinBalanceValue)
        tvCommissionValue = view.findViewById(R.id.tvCommissionValue)
        tvMinCommissionValue = view.findViewById(R.id.tvMinCommissionValue)

        (arguments?.getSerializable(LIMITS_KEY) as? ApiResponseGetWithdrawLimits)?.also {
            val lim = it.response?.limits
            val commission = it.response?.commissions

            // Spaces are removed so a grouped amount such as "10 000" parses as 10000. Any
            // unparsable or missing string yields null.
            val dayPayed = lim?.withdrawDayPayed?.replace(" ", "")?.toBigDecimalOrNull()
            val dayMax = lim?.withdrawDayMax?.replace(" ", "")?.toBigDecimalOrNull()
            val min = lim?.withdrawMin?.replace(" ", "")?.toBigDecimalOrNull()
            val max = lim?.withdrawMax?.replace(" ", "")?.toBigDecimalOrNull()
            val minBalance = lim?.withdrawMinRest?.replace(" ", "")?.toBigDecimalOrNull()
            val minCommission = commission?.min?.replace(" ", "")?.toBigDecimalOrNull()
            // Parsed as an Int, so a fractional value such as "1.5" gives null and hides the
            // commission row.
            val commissionPercent = commission?.percent?.toIntOrNull()

            // The paid amount is printed with toString rather than moneyFormat. For example, "1
            // 500" paid shows as 1500 followed by the formatted maximum. A null here prints as
            // "null", but the row is then hidden.
            tvDayLimitValue!!.text = "$dayPayed из ${dayMax?.moneyFormat(true)}"
            tvMinApplicationValue!!.text = min?.moneyFormat(true)
            tvMaxApplicationValue!!.text = max?.moneyFormat(true)
            tvMinBalanceValue!!.text = minBalance?.moneyFormat(true)
            // A null percent prints "null %", but the row below hides it.
            tvCommissionValue!!.text = "$commissionPercent %"
            tvMinCommissionValue!!.text = minCommission?.moneyFormat(true)

            // A zero paid amount still shows the row, as in 0 of 50000. A zero or missing maximum
            // hides it.
            llDayLimit!!.visible(dayPayed != null && dayMax != null && dayMax > BigDecimal.ZERO)
            llMinApplication!!.visible(min != null && min > BigDecimal.ZERO)
            llMaxApplication!!.visible(max != null && max > BigDecimal.ZERO)
            llMinBalance!!.visible(minBalance != null && minBalance > BigDecimal.ZERO)
            llCommission!!.visible(commissionPercent != null && commissionPercent > 0)
            llMinCommission!!.visible(minCommission != null && minCommission > BigDecimal.ZERO)
        }

        hideKeyboard()
    }

    /**
     * Hiding is delegated to back navigation, and show has nothing to do.
     */
    override fun hide() = onBackPressed()
    override fun show() {}
    /**
     * Throws if called before onViewCreated has set screen.
     */
    override fun isCurrentScreenVisible() = screen!!.visibility == View.VISIBLE

    companion object {
        const val LIMITS_KEY = "LIMITS_KEY"
        /**
         * The response goes into the bundle as a Serializable, and onViewCreated reads it back
         * under the same key.
         */
        fun newInstance(response: ApiResponseGetWithdrawLimits) =
            LimitsScreen().also { it.arguments = bundleOf(LIMITS_KEY to response) }
    }
}
