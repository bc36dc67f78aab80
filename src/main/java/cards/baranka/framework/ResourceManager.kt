/*
 * Wraps an Android Context and declares no members of its own.
 */
package cards.baranka.framework

import android.content.Context

class ResourceManager(private val context: Context)
