package cards.baranka.presentation.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cards.baranka.R
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo

/**
 * An activity of one menu page under a bar with Back and the page's title: the subclass's layout
 * is put below the bar of layout_navbar.
 */
abstract class GenericActivityNavBar : AppCompatActivity() {

    abstract fun getCurrentAppPage(): AppPage

    override fun setContentView(layoutResID: Int) {
        val root = layoutInflater.inflate(R.layout.layout_navbar, null)
        layoutInflater.inflate(layoutResID, root.findViewById<ViewGroup>(R.id.navbar_content), true)
        super.setContentView(root)
        root.findViewById<View>(R.id.navbar_back).setOnClickListener { onBackPressed() }
    }

    fun setNavbarTitle(title: String) {
        findViewById<TextView>(R.id.navbar_title)?.text = title
    }

    fun setHeaderVisibility(isVisible: Boolean) {
        findViewById<View>(R.id.navbar_header)?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The title of the first page of this type in UserInfo.appPages, or an empty string.
     */
    fun getTitleFromAppPage(appPage: AppPage): String {
        return UserInfo.appPages?.pages?.firstOrNull { it.type == appPage.type }?.title ?: ""
    }
}
