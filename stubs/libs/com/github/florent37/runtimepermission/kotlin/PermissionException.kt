// Stand-in for runtime-permission-kotlin (com.github.florent37), which is not served here.
package com.github.florent37.runtimepermission.kotlin

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.FragmentActivity

/**
 * Thrown by askPermission when some permissions were refused. [denied] may still be asked
 * again; [foreverDenied] can only be granted in the app's system settings.
 */
class PermissionException(
    private val activity: FragmentActivity,
    val denied: List<String>,
    val foreverDenied: List<String>
) : Exception("Permissions refused: ${denied + foreverDenied}") {

    fun hasDenied(): Boolean = denied.isNotEmpty()

    fun hasForeverDenied(): Boolean = foreverDenied.isNotEmpty()

    /** Opens the system settings page of this app, where permissions can be granted. */
    fun goToSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
