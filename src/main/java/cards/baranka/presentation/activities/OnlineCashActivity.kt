/*
 * Hosts the cash-register screens in one fragment container and chooses the first one from launch
 * intent extras. onCreate copies the start-screen ordinal, the check id, creation date, url and
 * the last-screen ordinal into fields. onStart, and only while the container is empty, maps those
 * fields to CashMainScreen, CashCheckListScreen or CashQRScreen through createFragment, which does
 * every replacement and then resets startFragment. onBackPressed reads lastFragment to reopen the
 * check list, return to MainActivity in its start state, or fall back to default Back handling.
 */
package cards.baranka.presentation.activities

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.local.AppPage
import cards.baranka.presentation.screens.cash.CashCheckListScreen
import cards.baranka.presentation.screens.cash.CashMainScreen
import cards.baranka.presentation.screens.cash.CashQRScreen
import cards.baranka.presentation.utils.AppState

import timber.log.Timber

private const val TAG = "OnlineCashActivity"

class OnlineCashActivity : GenericActivityNavBar() {
    enum class FragmentType {
        NONE,
        CASH_MAIN_SCREEN,
        CHECK_LIST,
        CHECK_QR
    }

    enum class LastScreen {
        NONE,
        CASH_MAIN_SCREEN,
        CHECK_LIST,
        START_SCREEN;

        companion object {
            /**
             * Maps a stored ordinal back to its constant by scanning values(): null or any number
             * outside 0..3 gives NONE, so 3 gives START_SCREEN and 7 gives NONE.
             */
            fun getLastScreen(ordinal: Int?): LastScreen {
                if (ordinal == null)
                    return NONE
                for (screen in values())
                    if (ordinal == screen.ordinal)
                        return screen
                return NONE
            }
        }
    }

    companion object {
        /**
         * Callers put FragmentType and LastScreen ordinals as ints under these keys, not enum
         * names.
         */
        const val START_FRAGMENT_KEY = "startFragment"
        const val LAST_FRAGMENT_KEY = "lastFragment"
    }

    /**
     * Filled from the "id", "creationDate" and "url" extras in onCreate and passed only to
     * CashQRScreen; getStringExtra leaves them null when an extra is absent.
     */
    var checkId: String? = ""
    var creationDate: String? = ""
    var url: String? = ""
    var startFragment: Int = FragmentType.CASH_MAIN_SCREEN.ordinal

    var lastFragment: Int =
        LastScreen.NONE.ordinal//Переменная для хранения состояния перерехода между фрагментами

    override fun getCurrentAppPage(): AppPage = AppPage.CASHBOX

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_cash)

        // A missing extra defaults to the main-screen ordinal, so a plain launch opens
        // CashMainScreen.
        startFragment =
            intent.getIntExtra(START_FRAGMENT_KEY, FragmentType.CASH_MAIN_SCREEN.ordinal)
        checkId = intent.getStringExtra("id")
        creationDate = intent.getStringExtra("creationDate")
        url = intent.getStringExtra("url")
        lastFragment = intent.getIntExtra(LAST_FRAGMENT_KEY, LastScreen.NONE.ordinal)
        Timber.tag(TAG).e(" createFragment lastFragment: $lastFragment")
    }

    fun createFragment(fragment: Fragment) {
        Timber.tag(TAG).e(" createFragment fragment:$fragment")
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        Timber.tag(TAG).e(" transaction.replace ")
        // The first screen is not put on the back stack, so Back from it leaves the activity.
        if (supportFragmentManager.findFragmentById(R.id.onlineCashFragmentContainer) != null)
            transaction.addToBackStack(null)
        transaction.replace(R.id.onlineCashFragmentContainer, fragment)
        transaction.commit()
        // Reset after every transaction so a later onStart with an empty container opens the main
        // screen instead of the original start screen again.
        startFragment = FragmentType.CASH_MAIN_SCREEN.ordinal
    }

    //включаем нужный экран в зависимости от нажатой кнопки на стартовом экране
    override fun onStart() {
        super.onStart()
        Timber.tag(TAG).e(" onStart startFragment: $startFragment lastFragment: $lastFragment")

        // Only an empty container gets its first screen; a later onStart, such as returning from
        // the background or after rotation, keeps the screen the user is on.
        if (supportFragmentManager.findFragmentById(R.id.onlineCashFragmentContainer) != null) return
        // Trace: startFragment 3 (CHECK_QR) with lastFragment 3 (START_SCREEN) opens CashQRScreen;
        // 3 with any other lastFragment, or 0 (NONE), falls through to the main screen.
        when (startFragment) {
            FragmentType.CASH_MAIN_SCREEN.ordinal -> {
                createFragment(CashMainScreen.getInstance())
            }

            FragmentType.CHECK_LIST.ordinal -> {
                createFragment(CashCheckListScreen.getInstance(FragmentType.NONE.ordinal))
            }

            else -> {
                if (lastFragment == LastScreen.START_SCREEN.ordinal)
                    createFragment(CashQRScreen.getInstance(checkId, creationDate, url, lastFragment))
                else createFragment(CashMainScreen.getInstance())
            }
        }
    }

    fun setToolbarTitle(title: String) = setNavbarTitle(title)

    fun setMenuHeaderVisibility(isVisible: Boolean) {
        setHeaderVisibility(isVisible)
    }

    // два шага назад за один вызов
    fun doubleBackPressed() {
        // Calls the base handler directly, so the lastFragment routing in onBackPressed below is
        // skipped for both steps.
        super.onBackPressed()
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // lastFragment keeps its value from the launch intent unless other code assigns it, so the
        // same branch is taken on each Back press.
        when (lastFragment) {
            LastScreen.CHECK_LIST.ordinal -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.onlineCashFragmentContainer,
                    CashCheckListScreen.getInstance(FragmentType.NONE.ordinal)
                )
                // The fresh check list goes on top of the back stack, so a later default Back
                // returns to the screen it replaced.
                transaction.addToBackStack(null)
                transaction.commit()
            }
            LastScreen.START_SCREEN.ordinal -> {
                // The start state is stored globally and applied to the live MainActivity when
                // there is one; SINGLE_TOP with CLEAR_TOP then reuses the existing MainActivity in
                // the task and finishes the activities above it, this one included.
                GlobalData.changeAppState = AppState.Start
                MainActivity.getInstance()?.setFragment(AppState.Start)
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            else -> super.onBackPressed()
        }
    }
}
