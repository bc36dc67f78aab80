/*
 * Lets the cash tests compare what the server stored with what the screen shows: serverChecks
 * reads the checks of the first seeded customer, checkUrl builds the link a check's QR code should
 * hold, and qrText decodes the QR image back into text.
 */
package cards.baranka.cash

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import cards.baranka.StandIn
import cards.baranka.main.serverCustomer
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** The checks the server holds for the logged-in driver. */
internal fun serverChecks(): List<JsonObject> = serverCustomer().getAsJsonArray("checks").map { it.asJsonObject }

internal fun checkUrl(id: String) = StandIn.server.baseUrl + "check/" + id

/** The text of the QR code shown in the image view. */
internal fun ImageView.qrText(): String {
    // Throws ClassCastException unless the view holds a BitmapDrawable.
    val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}
