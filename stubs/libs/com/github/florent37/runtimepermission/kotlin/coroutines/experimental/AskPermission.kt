// Stand-in for runtime-permission-kotlin (com.github.florent37), which is not served here.
package com.github.florent37.runtimepermission.kotlin.coroutines.experimental

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.kotlin.PermissionException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Asks the user for [permissions] and returns once all are granted (at once if they already
 * are). Otherwise throws [PermissionException] naming the refused ones. Call on the main thread.
 */
suspend fun FragmentActivity.askPermission(vararg permissions: String) {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) return

    val results = suspendCancellableCoroutine<Map<String, Boolean>> { cont ->
        val fragment = PermissionRequestFragment()
        fragment.requested = missing.toTypedArray()
        fragment.onResult = { cont.resume(it) }
        supportFragmentManager.beginTransaction()
            .add(fragment, PermissionRequestFragment.TAG)
            .commitNowAllowingStateLoss()
    }

    val refused = missing.filter { results[it] != true }
    if (refused.isEmpty()) return
    // A refused permission without a rationale to show can no longer be asked for.
    val (askable, forever) = refused.partition {
        ActivityCompat.shouldShowRequestPermissionRationale(this, it)
    }
    throw PermissionException(this, askable, forever)
}

/** Headless fragment that runs one permission request and removes itself on the answer. */
class PermissionRequestFragment : Fragment() {
    internal var requested: Array<String> = emptyArray()
    internal var onResult: ((Map<String, Boolean>) -> Unit)? = null

    private val launcher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            onResult?.invoke(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onResult == null) {
            // Recreated by the system: nobody waits for this request any more.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        } else {
            launcher.launch(requested)
        }
    }

    companion object {
        const val TAG = "runtime-permission-request"
    }
}
