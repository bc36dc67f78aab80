/*
 * Reads a raw resource through the application context and returns its whole content as UTF-8
 * text. If opening or reading throws, it logs the exception to Crashlytics and returns null.
 */
package cards.baranka.utility

import android.content.res.Resources
import android.util.Log

import cards.baranka.JumpApplication
import cards.baranka.framework.arch.logToCrashlytics

import java.io.InputStream

fun getFromResourcesFile(lang: Int): CharSequence? {
    try {
        val resources: Resources = JumpApplication.applicationContext.resources
        val inputStream: InputStream = resources.openRawResource(lang)
        // The buffer is sized from available(), and the resource is read with a single call.
        val buffer = ByteArray(inputStream.available())
        inputStream.use { it.read(buffer) }
        return String(buffer, Charsets.UTF_8)
    } catch (e: Exception) {
        logToCrashlytics(Log.ERROR, "ResourceReader", "Exception occurred when read raw resource $e")
    }
    return null
}
