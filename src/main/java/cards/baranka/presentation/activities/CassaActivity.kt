/*
 * Lets the user enter a price and a phone number, creates a client check on the server for the
 * card named by CARD_NAME, and shows the returned URL as a QR code with the check's date and
 * number. onCreate wires the phone mask and the buttons, then initialize fills the fields from
 * intent extras and either creates the check at once or focuses the invalid field. Both routes
 * into createCheck end by asking CardsRepository for the card, which may first load the card list
 * from the server. A keyboard listener, registered in onResume and removed in onPause, collapses
 * the description while the keyboard is open and restores it from the saved descriptionHeight and
 * descriptionTopMarginHeight.
 */
package cards.baranka.presentation.activities

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackCreateClientCheck
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.toast
import cards.baranka.presentation.custom_views.FullscreenProgressView
import cards.baranka.presentation.custom_views.PriceEditText
import cards.baranka.presentation.utils.currency

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import net.glxn.qrgen.android.QRCode
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class CassaActivity : AppCompatActivity() {
    companion object {
        /**
         * Braces mark the fixed "+7" prefix and brackets mark digit slots, so a finished entry
         * yields an extracted value of "+7" plus ten digits, the 12 characters isPhoneValid
         * expects.
         */
        private const val PHONE_MASK = "{+7} ([000]) [000]-[00]-[00]"

        /**
         * Non-breaking space, which formatted prices may contain instead of a regular space.
         */
        private const val EMPTY_SPACE = "\u00A0"

        const val PRICE = "PRICE"
        const val PHONE = "PHONE"

        /**
         * Name of the card the checks are made for.
         */
        private const val CARD_NAME = "Основной"

        fun clearPrice(price: String): String {
            return price
                    .replace(",", ".")
                    .replace(" ", "")
                    .replace(currency.toString(), "")
                    .replace(EMPTY_SPACE, "")
        }
    }

    /**
     * Written by hideUp when the keyboard opens and read by appearDown when it closes; both stay 0
     * until the keyboard first opens.
     */
    private var descriptionHeight = 0
    private var descriptionTopMarginHeight = 0

    /**
     * Created in onCreate; the null-safe call in createCheck skips the request if it is still
     * null.
     */
    private var cardsRepository: CardsRepository? = null

    /**
     * Assigned in onResume, so onPause can rely on it being initialised.
     */
    private lateinit var unregistrar: Unregistrar

    // Finds the client's card by name, loading the card list from the server when it is not cached;
    // callbacks queued meanwhile are answered once the request finishes.
    inner class CardsRepository(private val searchName: String) {
        /**
         * Cached result; once non-null, getCard answers immediately without a request.
         */
        private var card: ApiResponseClientCards.CardInfo? = null

        /**
         * Requests that arrived while the card list was loading; all are answered by the single
         * pending request.
         */
        private val callbacks = arrayListOf<(ApiResponseClientCards.CardInfo?) -> Unit>()

        /**
         * Keeps getCard from starting a second request while one is running.
         */
        private var inProgress = false

        /**
         * Tries the card list already held in UserInfo first, so the server is only asked when
         * that list is missing or lacks the name.
         */
        init {
            card = findCard(UserInfo.clientCards.orEmpty())

            if (card == null) {
                requestCards()
            }
        }

        /**
         * Answers synchronously when the card is known, otherwise queues the callback and starts a
         * request only if none is running.
         */
        fun getCard(callback:(ApiResponseClientCards.CardInfo?) -> Unit) {
            val currentCard = card

            if (currentCard != null) {
                callback(currentCard)
            } else {
                callbacks.add(callback)
                if (!inProgress) {
                    requestCards()
                }
            }
        }

        /**
         * Exact name match, first hit wins; returns null for an empty list or when no card has
         * that name.
         */
        fun findCard(cards:List<ApiResponseClientCards.CardInfo>): ApiResponseClientCards.CardInfo? {
            return cards.find { it.name == searchName }
        }

        /**
         * Shows the loading overlay; every outcome below answers the queue, resets inProgress and
         * hides the overlay again.
         */
        private fun requestCards() {
            inProgress = true

            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.VISIBLE

            TaxiApi.getBDriverBalances(UserInfo.phone, object: ICallbackClientCards {
                override fun Success(cards: List<ApiResponseClientCards.CardInfo>) {
                    // Stores the list globally so later repositories can find the card without a
                    // request; card can still be null here if no card has the name, and waiting
                    // callbacks then receive null.
                    UserInfo.clientCards =  cards
                    card = findCard(cards)

                    callbacks.forEach { it.invoke(card) }
                    // Cleared after invoking so each queued callback runs exactly once.
                    callbacks.clear()

                    inProgress = false

                    findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                }

                override fun fail(error: String) {
                    this@CassaActivity.toast("Не удалось получить информацию о балансах, ошибка: $error")

                    // Null tells waiting callers to stop; the toast above has already informed the
                    // user.
                    callbacks.forEach { it.invoke(null) }
                    callbacks.clear()

                    inProgress = false

                    findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                }

                override fun error(throwable: Throwable) {
                    this@CassaActivity.toast("Не удалось получить информацию о балансах")

                    callbacks.forEach { it.invoke(null) }
                    callbacks.clear()

                    inProgress = false

                    findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cassa)

        // Constructing the repository may already start loading cards, before the user taps the
        // button.
        cardsRepository = CardsRepository(CARD_NAME)

        findViewById<EditText>(R.id.cassa_create_check_phone).apply {
            // The same listener formats typed text and reacts to focus changes, hence both
            // registrations.
            val listener =  MaskedTextChangedListener(
                    PHONE_MASK,
                    this
            )

            addTextChangedListener(listener)

            onFocusChangeListener = listener
        }

        findViewById<FrameLayout>(R.id.cassa_create_check_ok_button).setOnClickListener {
            createCheck()
        }

        findViewById<FrameLayout>(R.id.cassa_check_close_button).setOnClickListener {
            finish()
        }

        findViewById<FrameLayout>(R.id.cassa_create_check_close_button).setOnClickListener {
            finish()
        }

        // Extras are optional; without them the fields stay empty and no check is created
        // automatically.
        intent.extras?.apply {
            initialize(this)
        }
    }

    override fun onResume() {
        super.onResume()

        unregistrar = KeyboardVisibilityEvent.registerEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    val description = findViewById<TextView>(R.id.cassa_create_check_description)
                    // hideUp returns the size before collapsing, which appearDown later animates
                    // back to.
                    val result = description.hideUp()
                    descriptionHeight = result.first
                    descriptionTopMarginHeight = result.second
                } else {
                    val description = findViewById<TextView>(R.id.cassa_create_check_description)
                    description.appearDown(descriptionHeight, descriptionTopMarginHeight)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        unregistrar.unregister()
    }

    private fun initialize(bundle: Bundle) {
        // The cleaned price, not the raw extra, is shown and validated.
        val price = clearPrice(bundle.getString(PRICE).orEmpty())

        findViewById<PriceEditText>(R.id.cassa_create_check_price).setText(price)

        val phone =  bundle.getString(PHONE).orEmpty()

        findViewById<EditText>(R.id.cassa_create_check_phone).setText(phone)

        val priceValid = isPriceValid(price)
        // Checks the raw extra, so only an unformatted value such as "+79001234567" passes; a
        // formatted one leads to focusing the phone field.
        val phoneValid = isPhoneValid(phone)

        if (priceValid && phoneValid) {
            createCheck(price, phone)
        } else {
            // An invalid price takes priority: the phone field gets focus only when the price is
            // valid.
            val fieldToFocus = if (priceValid) {
                findViewById<EditText>(R.id.cassa_create_check_phone)
            } else {
                findViewById<PriceEditText>(R.id.cassa_create_check_price)
            }

            requestKeyboard(fieldToFocus)
        }
    }

    /**
     * Button path: validates the price, then the masked phone, shaking the first invalid field and
     * stopping there.
     */
    private fun createCheck() {
        val price = clearPrice(findViewById<PriceEditText>(R.id.cassa_create_check_price).text.toString())

        if (!isPriceValid(price)) {
            findViewById<PriceEditText>(R.id.cassa_create_check_price).shake()
            return
        }

        // complete is true only when every digit slot of the mask is filled.
        val result = formatPhone(findViewById<EditText>(R.id.cassa_create_check_phone).text.toString())
        if (!result.complete) {
            findViewById<EditText>(R.id.cassa_create_check_phone).shake()
            return
        }

        createCheck(price, result.extractedValue)
    }

    /**
     * Hides the keyboard, then waits for the card; a null card ends the flow here with no message
     * of its own.
     */
    private fun createCheck(price: String, phone: String) {
        hideKeyboard()

        cardsRepository?.getCard { card ->
            if (card == null) {
                return@getCard
            }

            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.VISIBLE

            // The price is sent as the cleaned string, not as a number.
            TaxiApi.createBClientCheck(
                    UserInfo.phone,
                    card.id,
                    price,
                    phone,
                    object: ICallbackCreateClientCheck {
                        override fun Success(checkInfo: ApiResponseCreateClientCheck.ClientCheck) {
                            // QR side is 80% of the screen width, e.g. a 360dp-wide screen gives
                            // 288dp, converted to pixels.
                            val side = AuthorizeActivity.dpToPx((resources.configuration.screenWidthDp * 0.8f).toInt())

                            val qr = QRCode
                                    .from(checkInfo.url)
                                    .withSize(side, side)
                                    .bitmap()

                            findViewById<ImageView>(R.id.cassa_check_qr_code).setImageBitmap(qr)

                            findViewById<TextView>(R.id.cassa_check_date).text = checkInfo.creationDate
                            findViewById<TextView>(R.id.cassa_check_number).text = "Чек №"+checkInfo.id

                            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE

                            // Swaps the input form for the check view; on failure the form stays
                            // so the user can try again.
                            findViewById<View>(R.id.cassa_create_check_layout).visibility = View.GONE
                            findViewById<View>(R.id.cassa_check_layout).visibility = View.VISIBLE
                        }

                        override fun fail(error: String) {
                            this@CassaActivity.toast(error)

                            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                        }

                        override fun error(throwable: Throwable) {
                            this@CassaActivity.toast("Произошла ошибка при создании QR кода")

                            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                        }
                    }
            )
        }
    }

    private fun formatPhone(phone: String): Mask.Result {
        // Caret placed at the end of the text, with autocompletion disabled, so only the typed
        // characters are matched.
        return Mask(PHONE_MASK).apply(CaretString(phone, phone.length), false)
    }

    private fun isPriceValid(price: String): Boolean {
        // Unparsable text maps to -1.0 and fails, so "" and "abc" are invalid, while "0" and
        // "12.5" pass.
        return 0.0 <= (price.toDoubleOrNull() ?: -1.0)
    }

    private fun isPhoneValid(phone: String): Boolean {
        // Example: "+79001234567" is 12 characters and passes.
        return phone.length == 12 && phone.startsWith("+7")
    }

    /**
     * Falls back to a fresh View's token when nothing has focus; any exception from the input
     * manager is ignored.
     */
    private fun hideKeyboard() {
        try {
            (getSystemService(Context.INPUT_METHOD_SERVICE)as InputMethodManager).hideSoftInputFromWindow(
                    (currentFocus ?: View(this)).windowToken, 0)
        } catch (e:Exception) {}
    }

    /**
     * Focus is requested first so the forced keyboard opens for this field.
     */
    private fun requestKeyboard(view: View) {
        view.requestFocus()

        (getSystemService(Context.INPUT_METHOD_SERVICE)as InputMethodManager).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Shifts the view between -10 and +10 pixels; with two reversed repeats it makes three 30 ms
     * passes, about 90 ms in all.
     */
    private fun View.shake() {
        TranslateAnimation(-10f,10f,0f,0f).apply {

            repeatCount=2

            repeatMode = Animation.REVERSE

            duration = 30

        }.also{ startAnimation(it) }
    }

    /**
     * Animates a factor from 1 to 0 over 300 ms, scaling height and top margin, sliding the view
     * up and fading it. For height 100 at factor 0.25: height 25, translationY -75, alpha 0.25.
     * Returns the starting values immediately, before the animation runs.
     */
    private fun View.hideUp(): Pair<Int, Int> {
        val params = layoutParams as ViewGroup.MarginLayoutParams

        val initialMarginTop = params.topMargin

        val initialHeight = height

        ValueAnimator.ofFloat(1f, 0f).apply {
            addUpdateListener {
                val value = it.animatedValue as Float

                params.height = (initialHeight * value).toInt()
                params.topMargin = (initialMarginTop * value).toInt()

                // Reassigning layoutParams is what makes the view lay out again with the changed
                // size.
                layoutParams = params

                val alpha = (1 - value)

                translationY = -(alpha * initialHeight)

                this@hideUp.alpha = value
            }

            duration = 300
        }.start()

        return initialHeight to initialMarginTop
    }

    /**
     * Mirror of hideUp: grows from zero height back to the given height and margin while sliding
     * down and fading in.
     */
    private fun View.appearDown(finalHeight: Int, finalMarginTop: Int) {
        val params = layoutParams as ViewGroup.MarginLayoutParams

        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                val value = it.animatedValue as Float

                params.height = (finalHeight * value).toInt()
                params.topMargin = (finalMarginTop * value).toInt()

                layoutParams = params

                val alpha = (1 - value)

                translationY = - (alpha * finalHeight)

                this@appearDown.alpha = value
            }

            duration = 300
        }.start()
    }
}
