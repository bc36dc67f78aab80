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


    /**
     * instance() overwrites shared statics. doInBackground reads them when it runs, not the values
     * present when this task was created.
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

        if (iconUrl == null) {
            return context.resources.getDrawable(R.drawable.default_white_background)
        }
        return try {
            val input = URL(iconUrl).openStream()
            val b: Bitmap = BitmapFactory.decodeStream(input)
            BitmapDrawable(context.resources, b)
        } catch (e: Exception) {
            context.resources.getDrawable(R.drawable.default_white_background)
        }


    }

}
