/*
 * Returns the text unchanged, so a field using this password transformation shows its characters
 * without masking.
 */
package cards.baranka.presentation.utils

import android.text.method.PasswordTransformationMethod
import android.view.View

class NumericKeyBoardTransformationMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View?): CharSequence {
        return source
    }
}
