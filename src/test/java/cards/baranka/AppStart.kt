/*
 * Launches AuthorizeActivity under Robolectric with native graphics, lets it run for about two
 * seconds, prints the visible texts and saves a PNG of the window. The main looper is advanced in
 * twenty 100 ms steps with real sleeps between them, so answers coming from other threads can
 * reach it. printTexts then walks the view tree depth first, and the bitmap is drawn from the
 * decor view.
 */
package cards.baranka

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cards.baranka.presentation.activities.AuthorizeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (tools/start.sh), not a test: launches the manifest's launcher
 * activity against the stand-in server, prints the texts the screen shows and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("Stand-in API server: " + StandIn.server.baseUrl)
        val activity = Robolectric.buildActivity(AuthorizeActivity::class.java).setup().get()
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        printTexts(root)
        // coerceAtLeast(1) keeps createBitmap from failing when the window was never laid out and
        // has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The app.screenshot system property chooses the path, and target/app-start.png is used
        // when it is unset.
        val png = File(System.getProperty("app.screenshot", "target/app-start.png"))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || view.hint?.isNotBlank() == true)) {
            println("  " + view.javaClass.simpleName + ": " + view.text + (view.hint?.let { " [$it]" } ?: ""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
