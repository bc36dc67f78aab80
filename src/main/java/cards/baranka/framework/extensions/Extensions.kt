package cards.baranka.framework.extensions

import android.content.Context
import android.widget.Toast
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * The body of a 2xx answer; an HttpException otherwise or when the body is empty.
 */
fun <T> Response<T>.bodyOrThrow(): T = body().takeIf { isSuccessful } ?: throw HttpException(this)

fun <T> Response<T>.toException(): Throwable = HttpException(this)

/**
 * Only transport failures are worth another attempt.
 */
fun defaultShouldRetry(e: Exception): Boolean = e is IOException
