package cards.baranka.presentation.screens.registration

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import cards.baranka.JumpApplication
import cards.baranka.framework.arch.BaseViewModel
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class RegistrationViewModel : BaseViewModel<RegistrationViewState>(RegistrationViewState()) {

    fun addUri(uri: Uri) = updateState { state.copy(uris = state.uris + uri) }

    /**
     * Compresses each chosen photo into a JPEG file of the cache directory, one task per uri.
     */
    fun processActivityResult(uris: List<Uri>, contentResolver: ContentResolver): List<Deferred<File>> =
        uris.map { uri ->
            scope.async(Dispatchers.IO) {
                val file = File.createTempFile("photo", ".jpg", JumpApplication.applicationContext.cacheDir)
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                file.outputStream().use { out ->
                    // What cannot be decoded as an image is kept as it came.
                    if (bitmap == null) out.write(bytes) else bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
                file
            }
        }
}
