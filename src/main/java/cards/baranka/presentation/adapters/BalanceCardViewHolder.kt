/*
 * Binds one card to the dashboard card view. bind loads the logo with Glide, syncs the spinner
 * with the adapter-owned loadingStates set, then calls update, which sets the deposit and withdraw
 * buttons, renders the balance, tints the card and picks a contrasting foreground. updateBalance
 * subtracts any non-zero frozen amount from the balance and formats the rest with space-grouped
 * thousands, a comma, at most two decimals and the currency. showFrozenBalance formats the frozen
 * amount the same way into its own container. Button taps only store the card id on the main
 * activity and switch the app state.
 */
package cards.baranka.presentation.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.framework.analytics.reportFirebaseEvent
import cards.baranka.framework.analytics.reportYmEvent
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.custom_views.LoadingSpinner
import cards.baranka.presentation.utils.AppState
import cards.baranka.presentation.utils.getCurrency
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import timber.log.Timber
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class BalanceCardViewHolder(
    view: View,
    private val onUpdateClick: (String) -> Unit,
    private val loadingStates: MutableSet<String>
) : RecyclerView.ViewHolder(view) {

    private val replenishBtn: Button = view.findViewById(R.id.button_card_2)
    private val withdrawBtn: Button = view.findViewById(R.id.button_card)

    private val balanceTv: TextView = view.findViewById(R.id.card_balance)
    private val frozenBalanceContainer: LinearLayout = view.findViewById(R.id.card_frozen_balance_container)
    private val frozenBalanceTv: TextView = view.findViewById(R.id.card_frozen_balance)
    private val loadingSpinner: LoadingSpinner = view.findViewById(R.id.loadingSpinner)
    private val cardNumberTv: TextView = view.findViewById(R.id.card_code)

    private val lineSeparator: View = view.findViewById(R.id.lineSeparator)
    private val cardLayout: View = view.findViewById(R.id.card_layout)

    private val iconIv: ImageView = view.findViewById(R.id.card_icon)

    private val cardCardView: View = view.findViewById(R.id.card_view)

    fun bind(item: ApiResponseClientCards.CardInfo) {
        Timber.e(item.toString())

        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        Glide.with(iconIv)
            .load(item.logoUrl)
            .apply(requestOptions)
            .into(iconIv)

        // The set outlives view recycling, so a reused view shows the loading state of the card it
        // now holds, not of the previous one.
        if (loadingStates.contains(item.id)) {
            loadingSpinner.startAnimation()
        } else {
            loadingSpinner.stopAnimation()
        }

        // The listener is replaced on every bind so it captures the current item, and a card with
        // a null id cannot be refreshed. The id goes into the shared set before the callback, so a
        // rebind while the request runs keeps the spinner going.
        loadingSpinner.setOnClickListener {
            val cardId = item.id

            if (cardId != null) {
                loadingSpinner.startAnimation()
                loadingStates.add(cardId)
                onUpdateClick(cardId)
            }
        }
        update(item)
        cardNumberTv.text = item.head()
    }

    // Picks light or dark foreground depending on the perceived brightness of the card color
    private fun brightnessCheck(color: Int) {
        // Weighted sum with weights 299, 587 and 114 over 1000 gives a value from 0 to 1. Pure red
        // (255,0,0) gives 0.299, which is below 0.5, so the foreground turns white. Yellow
        // (255,255,0) gives 0.886, which gets black.
        val brightness: Float = (
            Color.red(color) / 255.0f * 299
                    + (Color.green(color) / 255.0f) * 587 +
                    (Color.blue(color) / 255.0f) * 114
        ) / 1000.0f

        Timber.e(brightness.toString())

        if (brightness < 0.5) {
            Timber.e("white")
            balanceTv.setTextColor(Color.WHITE)
            cardNumberTv.setTextColor(Color.WHITE)
            lineSeparator.setBackgroundColor(Color.WHITE)
            loadingSpinner.setImageResource(R.drawable.item_progress_white)
        } else {
            balanceTv.setTextColor(Color.BLACK)
            cardNumberTv.setTextColor(Color.BLACK)
            lineSeparator.setBackgroundColor(Color.BLACK)
            loadingSpinner.setImageResource(R.drawable.item_progresss)
        }
    }

    fun updateBalance(newBalance: String, newFrozenBalance: String) {
        var str = newBalance
        Timber.tag("BalanceCardAdapter").e(" updateBalance ")
        // Hidden first so a recycled view does not keep a previous card's frozen line. When the
        // frozen amount counts as zero, the balance is shown without subtraction.
        frozenBalanceContainer.visibility = View.GONE
        if (!checkFrozenBalanceEqualsZero(newFrozenBalance)) {
            showFrozenBalance(newFrozenBalance)
            try {
                // BigDecimal keeps the larger scale. "1234.5" minus "0.25" gives "1234.25", while
                // "100.5" minus "0.2" gives "100.3", which is padded to "100.30". With no decimal
                // point, index 1 throws, the inner catch swallows it and the value stays as is. An
                // unparsable balance becomes an empty string.
                str = (str.toBigDecimal() - newFrozenBalance.toBigDecimal()).toPlainString()
                try {
                    if (str.split(".")[1].length == 1)
                        str = "${str}0"
                } catch (exception: Exception) {
                    Timber.tag("BalanceCardAdapter").e(" updateBalance Exception $exception")
                }
            } catch (exception: Exception) {
                Timber.tag("BalanceCardAdapter").e(" updateBalance Exception $exception")
                str = ""
            }
        }
        // dropLastWhile removes trailing empty parts, so "12." becomes ["12"].
        val arr = str.split(".").dropLastWhile { it.isEmpty() }
        var result: String
        try {
            // Groups the integer digits by three, separated by spaces
            val sb = StringBuilder().also {
                var s = ""
                var i =
                    arr[0].length.let { if (it % 3 == 0) 3 else it % 3 }
                var from = 0
                var n = arr[0].length
                while (n > 0) {
                    s = arr[0].substring(from, i)
                    it.append(s)
                    n -= (i - from)
                    if (n > 0)
                        it.append(" ")
                    from = i
                    i += 3
                }
            }
            result = sb.toString()
        } catch (e: Exception) {
            result = arr.firstOrNull() ?: "0"
        }

        val currency = getCurrency()

        // A missing or "00" fraction shows only the currency. A longer one is cut to two digits
        // without rounding, so "5.678" shows ",67". Otherwise the fraction is used as is, so "5.5"
        // shows ",5".
        val rightPart = if (arr.size == 1 || arr[1] == "00") {
            " $currency "
        } else if (arr[1].length > 2) {
            var s = ","
            var i = 0
            for (c in arr[1]) {
                if (i >= 2) break
                s += c
                i++
            }
            "$s $currency "
        } else ",${arr[1]} $currency "
        result += rightPart
        balanceTv.text = result
    }

    fun update(card: ApiResponseClientCards.CardInfo) {
        // Deposit requires exactly 1, and any other value including null hides the button. A
        // listener is attached only when the button is shown.
        if (card.canDeposit != 1) {
            replenishBtn.isVisible = false
        } else {
            replenishBtn.isVisible = true
            replenishBtn.setOnClickListener {
                MainActivity.getInstance()?.setSelectedCardId(card.id ?: "")
                MainActivity.setAppState(AppState.In)
            }
        }

        if (card.canWithdraw != 1) {
            // When withdrawal is unavailable, the button keeps its space (INVISIBLE) if canDeposit
            // is 0, and collapses (GONE) otherwise.
            withdrawBtn.visibility = if (card.canDeposit == 0) View.INVISIBLE else View.GONE
        } else {
            withdrawBtn.isVisible = true
            withdrawBtn.setOnClickListener {
                reportYmEvent("payout_button_pressed")
                reportFirebaseEvent("payout_button_pressed")
                MainActivity.getInstance()?.setSelectedCardId(card.id ?: "")
                MainActivity.setAppState(AppState.Out)
            }
        }

        // Null balances become empty strings before formatting.
        val balance = card.balance ?: ""
        val balanceFrozen = card.balanceFrozen ?: ""

        updateBalance(balance, balanceFrozen)

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val cal = Calendar.getInstance()
        var time = cal.time
        try {
            time = sdf.parse(card.updateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val calendar = Calendar.getInstance()
        calendar.time = time

        // colorHex must be in a form Color.parseColor accepts, such as "#RRGGBB", or parseColor
        // throws IllegalArgumentException.
        val color = Color.parseColor(card.colorHex)

        // SRC_ATOP paints the color only over the background's non-transparent pixels, which keeps
        // its shape while tinting it.
        cardLayout.background.setColorFilter(
            color,
            PorterDuff.Mode.SRC_ATOP
        )
        brightnessCheck(color)
    }

    /**
     * An empty string counts as zero. The value is multiplied by 100 and truncated, so anything
     * under one hundredth, such as "0.009" giving 0.9 and then 0, also counts as zero. Non-numeric
     * text throws NumberFormatException.
     */
    private fun checkFrozenBalanceEqualsZero(newFrozenBalance: String): Boolean {
        val frozenBalance = if (newFrozenBalance != "")
            newFrozenBalance.toFloat() else 0f
        return (frozenBalance * 100).toInt() == 0
    }

    /**
     * Uses the same grouping and fraction rules as updateBalance but without subtraction or
     * padding, so "1500.5" becomes "1 500,5" plus the currency.
     */
    private fun showFrozenBalance(newFrozenBalance: String) {
        frozenBalanceContainer.visibility = View.VISIBLE

        val arr = newFrozenBalance.split(".").dropLastWhile { it.isEmpty() }
        var result: String
        try {
            // Groups the integer digits by three, separated by spaces
            val sb = StringBuilder().also {
                var s = ""
                var i = arr[0].length.let { if (it % 3 == 0) 3 else it % 3 }
                var from = 0
                var n = arr[0].length
                while (n > 0) {
                    s = arr[0].substring(from, i)
                    it.append(s)
                    n -= (i - from)
                    if (n > 0)
                        it.append(" ")
                    from = i
                    i += 3
                }
            }
            result = sb.toString()
        } catch (e: Exception) {
            result = arr.firstOrNull() ?: "0"
        }

        val currency = getCurrency()

        val rightPart = if (arr.size == 1 || arr[1] == "00") {
            " $currency "
        } else if (arr[1].length > 2) {
            var s = ","
            var i = 0
            for (c in arr[1]) {
                if (i >= 2) break
                s += c
                i++
            }
            "$s $currency "
        } else ",${arr[1]} $currency "
        result += rightPart

        frozenBalanceTv.text = result
    }

    private fun shouldItBeInvisible(card: ApiResponseClientCards.CardInfo): Boolean {
        return setOf(card.canWithdraw, card.canDeposit).size == 1
    }
}
