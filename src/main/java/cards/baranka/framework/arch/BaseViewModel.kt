/*
 * Base for screen view models that hold one state value of type S, with a coroutine scope on the
 * main thread that is cancelled when the view model is cleared. updateState runs the reducer under
 * a lock and stores the result in state. It then publishes the result on channel: set directly on
 * the main thread, posted from any other thread. Two helpers log a throwable with Timber and add a
 * line to the Crashlytics log.
 */
package cards.baranka.framework.arch

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import timber.log.Timber

/**
 * Holds a screen state; every update is published on channel.
 */
abstract class BaseViewModel<S>(initialState: S) : ViewModel() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var state: S = initialState
        private set

    private val stateChannel = MutableLiveData(initialState)
    val channel: LiveData<S> = stateChannel

    /**
     * May be called from any thread; the new state reaches channel on the main thread.
     */
    fun updateState(reducer: () -> S) {
        // The lock runs concurrent reducers one at a time, so each one reads the state the
        // previous one left.
        val newState = synchronized(this) { reducer().also { state = it } }
        // From a background thread postValue delivers later, and if several posts arrive before
        // delivery only the last is seen.
        if (Looper.myLooper() == Looper.getMainLooper()) stateChannel.value = newState
        else stateChannel.postValue(newState)
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }
}

fun Throwable.handleError() {
    Timber.tag("handleError").e(this)
}

fun logToCrashlytics(priority: Int, tag: String, message: String) {
    // For example, priority 6 with tag Auth gives the line "6/Auth: message".
    FirebaseCrashlytics.getInstance().log("$priority/$tag: $message")
}
