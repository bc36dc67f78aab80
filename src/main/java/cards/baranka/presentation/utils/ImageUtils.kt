package cards.baranka.presentation.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask

import cards.baranka.R

import java.net.URL

class ImageUtils : AsyncTask<String, Void, Drawable>() {

    // The URL given to instance() for this task, kept when a later instance() overwrites the shared
    // one before this task runs.
    private val taskIconUrl = iconUrl

    /**
     * instance() overwrites shared statics; each task keeps the URL it was created with.
     */
    companion object {
        var iconUrl: String? = null
        lateinit var context: Context
        fun instance(context: Context, iconUrl: String?): ImageUtils {
            this.context = context
            this.iconUrl = iconUrl
            return ImageUtils()
        }
    }

    /**
     * The vararg params are ignored. When iconUrl is null or loading throws for any reason, the
     * default drawable is returned.
     */
    override fun doInBackground(vararg params: String?): Drawable {

        if (taskIconUrl == null) {
            return context.resources.getDrawable(R.drawable.default_white_background)
        }
        return try {
            val bitmap: Bitmap = URL(taskIconUrl).openStream().use { input -> BitmapFactory.decodeStream(input) }
            BitmapDrawable(context.resources, bitmap)
        } catch (e: Exception) {
            context.resources.getDrawable(R.drawable.default_white_background)
        }


    }

}
