package cards.baranka.cash

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cards.baranka.StandIn
import cards.baranka.data.local.UserInfo
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the app's HTTP answers land) until the condition holds. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Seeded state, logged in as the first park's driver. */
internal fun logIn() {
    StandIn.server.reset()
    UserInfo.phone = "79990000001"
    UserInfo.customerId = "101"
}

/** The checks the server holds for the logged-in driver. */
internal fun serverChecks(): List<JsonObject> =
    StandIn.server.state.getAsJsonArray("customers")[0].asJsonObject.getAsJsonArray("checks").map { it.asJsonObject }

internal fun checkUrl(id: String) = StandIn.server.baseUrl + "check/" + id

/** The text of the QR code shown in the image view. */
internal fun ImageView.qrText(): String {
    val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}

/** The shown view holding exactly this text. */
internal fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text && isShown -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
