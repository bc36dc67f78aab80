/*
 * Binds one card's view in the constructor: it sizes the root to the given width, tints the card
 * background with the card's hex colour, makes the number text white on dark colours, and loads
 * the logo through Glide with disk caching. It then shows up to eight position squares with the
 * one at cardIdx fully opaque. Creating an instance does all the work, and nothing is exposed
 * afterwards.
 */
package cards.baranka.utility

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible

import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseClientCards

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import kotlin.math.min

class CardOnlineCashView(
    rootView: View,
    private val card: ApiResponseClientCards.CardInfo,
    cardWidth: Int,
    private val cardIdx: Int,
    private val totalCards: Int
) {

    private val number: TextView = rootView.findViewById(R.id.card_code)
    private val cardLayout: View = rootView.findViewById(R.id.card_layout)
    private val icon: ImageView = rootView.findViewById(R.id.card_icon)
    private val logo: ImageView = rootView.findViewById(R.id.card_logo)
    private val squares: Array<ImageView?>

    init {
        icon.setImageBitmap(null)
        // The root must already have non-null layout params; only their width is replaced.
        rootView.layoutParams = rootView.layoutParams.apply { width = cardWidth }
        squares = Array(8) { null }
        squares[0] = rootView.findViewById(R.id.square_0)
        squares[1] = rootView.findViewById(R.id.square_1)
        squares[2] = rootView.findViewById(R.id.square_2)
        squares[3] = rootView.findViewById(R.id.square_3)
        squares[4] = rootView.findViewById(R.id.square_4)
        squares[5] = rootView.findViewById(R.id.square_5)
        squares[6] = rootView.findViewById(R.id.square_6)
        squares[7] = rootView.findViewById(R.id.square_7)
        // Color.parseColor throws IllegalArgumentException on an unrecognised colour string, which
        // aborts construction.
        val parsedColor = Color.parseColor(card.colorHex)
        // SRC_ATOP keeps the background drawable's shape and transparency while replacing its
        // colour.
        cardLayout.background.setColorFilter(parsedColor, PorterDuff.Mode.SRC_ATOP)
        brightnessCheck(parsedColor)
        number.text = card.cardNumber
        if (card.logoUrl.isNullOrEmpty().not()) {
            val options: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            Glide.with(logo)
                .load(card.logoUrl)
                .apply(options)
                .centerCrop()
                .into(logo)
        }
        // Only eight squares exist. With 12 cards and cardIdx 9, all eight are shown at 0.3 alpha
        // and none is highlighted.
        val maxSquares: Int = min(totalCards, 8)
        for (i in 0 until maxSquares) {
            squares[i]!!.isVisible = true
            squares[i]!!.alpha = if (i == cardIdx) 1.0f else 0.3f
        }

        // With 3 cards, squares 3 to 7 are hidden. With 8 or more cards, this range is empty.
        for (i in maxSquares..7) {
            squares[i]!!.isVisible = false
        }
    }

    private fun brightnessCheck(color: Int) {
        val red = Color.red(color).toFloat() / 255
        val green = Color.green(color).toFloat() / 255
        val blue = Color.blue(color).toFloat() / 255
        // Weighted luma on a 0 to 1 scale. Pure red gives 0.299, which is below 0.5, so the text
        // turns white. Lighter colours keep the layout's default text colour.
        val brightness = (red * 299 + green * 587 + blue * 114) / 1000
        if (brightness < 0.5f) {
            number.setTextColor(Color.WHITE)
        }
    }
}
