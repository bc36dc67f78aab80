/*
 * Gives the app's fragments a shared base: subclasses decide how they hide, show and report
 * visibility, and the base adds keyboard control, dp-to-pixel conversion, fragment pushing, phone
 * calls behind a runtime permission flow, a location-settings prompt and navigation by AppState
 * name. A push stores a one-shot callback on the pushed Screen, and that Screen's own onStart runs
 * and clears it. The activity reference lives from onAttach to onDetach. Coroutines in scope run
 * on the main thread until onDetach cancels them. Calls go check, then ask, then on refusal
 * explain and either ask again or open settings.
 */
package cards.baranka.presentation.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cards.baranka.R
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.utils.AppState

import com.github.florent37.runtimepermission.kotlin.PermissionException
import com.github.florent37.runtimepermission.kotlin.coroutines.experimental.askPermission

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Log tag for pushFragment failures sent through Timber.
 */
private const val TAG = "Screen"

/**
 * Базовый класс для всех Фрагментов
 */
abstract class Screen : Fragment() {
    /**
     * Callback run once from the pushed Screen's onStart.
     */
    interface OnCompleteListener {
        fun onComplete()
    }

    /**
     * Set by another Screen's pushFragment before this one is added; run and cleared in onStart.
     */
    private var mOnCompleteListener: OnCompleteListener? = null

    /**
     * Lambda form of the same one-shot callback; if both are set, both run in onStart, the
     * listener first.
     */
    private var mOnCompletionFunction : (() -> Unit)? = null

    /**
     * Host activity, set in onAttach and again in pushFragment, and null after onDetach.
     */
    var myActivity: FragmentActivity? = null

    abstract fun hide()
    abstract fun show()
    abstract fun isCurrentScreenVisible(): Boolean

    /**
     * Parent of scope; onDetach cancels its children, not the job itself, so launches after a
     * later attach still run.
     */
    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)


    /**
     * Скрыть клавиатуру
     */
    fun hideKeyboard() {
        // With no activity every step yields null and nothing happens; any exception is dropped
        // silently.
        try {
            val inputMethodManager = activity?.getSystemService(
                Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            val focusedView = activity?.currentFocus
            if (focusedView == null) {
                // No focused view: take the window token from the activity's window.
                inputMethodManager?.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, 0)
            }
            else inputMethodManager?.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }
        catch (e: Exception) {}
    }


    /**
     * Показать клавиатуру
     */
    protected fun showKeyboardCommon() {
        // Same service lookup as hideKeyboard, with exceptions dropped silently.
        try {
            val inputMethodManager = activity?.getSystemService(
                Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            val focusedView = activity?.currentFocus
            if (focusedView == null) {
                // No focused view: use a new View.
                inputMethodManager?.showSoftInput(View(activity), 0)
            }
            else inputMethodManager?.showSoftInput(focusedView, 0)
        }
        catch (e: Exception) {}
    }

    /**
     * Конверировать дп в пиксели
     */
   fun dpToPx(dp: Float): Float{
        // Returns 0 when the fragment has no activity; the scale is densityDpi over
        // DENSITY_DEFAULT (160), so at 480 dpi, 10 dp gives 10 × 3 = 30 px.
        val densityDpi = activity?.resources?.displayMetrics?.densityDpi ?: return 0f
        return dp * (densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Int overload; 8 dp at 320 dpi gives 16f.
     */
    fun dpToPx(dp: Int): Float = dpToPx(dp.toFloat())

    /**
     * Вставить фрагмент
     * @param fragment - фрагмент, который необходимо поместить
     */
    fun pushFragment(fragment: Fragment) {
        // Pushes only while this screen is resumed; a call made before onResume or after onPause
        // does nothing.
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            try {
                // The cast throws if context is null or not a FragmentActivity, and the catch
                // below logs it.
                myActivity = context as FragmentActivity
                // A fragment that is already added is detached and attached again, which rebuilds
                // its view instead of adding it twice; no back stack entry is made.
                if (fragment.isAdded) {
                    myActivity
                        ?.supportFragmentManager
                        ?.beginTransaction()
                        ?.detach(fragment)
                        ?.attach(fragment)
                        ?.commitAllowingStateLoss()
                } else {
                    // New fragments go into main_fragment_layout with a back stack entry, so Back
                    // removes them; commitAllowingStateLoss lets the commit through even after
                    // state has been saved.
                    val transaction = myActivity?.supportFragmentManager?.beginTransaction()
                    transaction?.add(R.id.main_fragment_layout, fragment)
                    transaction?.addToBackStack(null)
                    transaction?.commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("pushFragment $e")
            }

        }
    }

    /**
     * Вставить фрагмент c обратным отзывом на завершение транзакции
     * @param fragment - фрагмент, который необходимо поместить
     * @param completion - коллбэк по завершению транзакции
     */
    protected fun pushFragment(fragment: Screen, completion: OnCompleteListener) {
        // The callback goes on the pushed fragment, not this one, so it runs in that fragment's
        // onStart.
        fragment.mOnCompleteListener = completion
        pushFragment(fragment)
    }

    /**
     * Вставить фрагмент c обратным отзывом на завершение транзакции
     * @param fragment - фрагмент, который необходимо поместить
     * @param completion - коллбэк по завершению транзакции
     */
    protected fun pushFragment(fragment: Screen, completion: () -> Unit) {
        fragment.mOnCompletionFunction = completion
        pushFragment(fragment)
    }

    /**
     * Запомнить активити, к которой прикреплён фрагмент
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        myActivity = context as FragmentActivity
    }
    /**
     * Сбросить ссылку на активити при откреплении фрагмента
     */
    override fun onDetach() {
        super.onDetach()
        myActivity = null
        // Coroutines of this screen, such as a pending permission request, end with it; the scope
        // stays usable when the screen is attached again.
        job.cancelChildren()
    }
    /**
     * ВЫзвать коллбэк по оиеончании транзакции (открытия транзакции фрагмента
     */
    override fun onStart() {
        // Clearing after the run keeps a later restart of this screen from firing the callbacks
        // again.
        super.onStart()
        mOnCompleteListener?.onComplete()
        mOnCompleteListener = null
        mOnCompletionFunction?.invoke()
        mOnCompletionFunction = null
    }

    /**
     * Обработать нажатие системной кнопки "Назад"
     */
    protected fun onBackPressed() {
        activity?.onBackPressed()
    }

    /**
     * Метод возвращает текст для любого AppPage из LocalStorage
     * @param appPage - AppPage, для которого нужно найти текст
     * @return - найденный текст
     */
    fun getTitleFromAppPage(appPage: AppPage): String {
        // Takes the first stored page whose type matches; gives an empty string when no pages are
        // loaded or none match.
        return UserInfo.appPages?.pages?.firstOrNull { it.type == appPage.type }?.title ?: ""
    }

    /**
     * Попросить включить геолокацию: "ОК" открывает настройки местоположения
     */
    fun showRequireLocationDialog(funPositive: () -> Unit, funNegative: () -> Unit) {
        // Not cancelable, so the user must pick a button; OK opens location settings and runs
        // funPositive at once, without waiting for the user to come back.
        AlertDialog.Builder(requireContext())
            .setMessage(resources.getString(R.string.permission_gps))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
                funPositive.invoke()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                funNegative.invoke()
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Позвонить по номеру, при необходимости запросив разрешение на звонки
     */
    fun startPhoneCall(number: String) {
        // Devices without telephony get an info dialog; otherwise a granted CALL_PHONE permission
        // calls at once and a missing one starts the permission coroutine.
        val isTelephonySupported = requireContext()
            .packageManager
            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        if (isTelephonySupported) {
            val permissionCall = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CALL_PHONE
            )
            if (permissionCall != PackageManager.PERMISSION_GRANTED) {
                scope.launch {
                    try {
                        askPermissionAndCall(number)
                    } catch (e: PermissionException) {
                        showPermissionExplanation(e, number)
                    }
                }
            } else {
                callToNumber(number)
            }
        } else {
            showNoTelephonyDialog()
        }
    }

    /**
     * Explains why calls need the permission. After a plain denial OK asks again, which can lead
     * back here; after a permanent denial OK opens the app settings; if the dialog cannot be
     * built, settings open directly.
     */
    private fun showPermissionExplanation(e: PermissionException, phone: String) {
        try {
                AlertDialog.Builder(requireContext())
                    .setMessage(resources.getString(R.string.permission_call))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (e.hasDenied()) {
                            scope.launch {
                                askPermissionAndCall(phone)
                            }
                        } else if (e.hasForeverDenied()) {
                            e.goToSettings()
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            } catch (ignored: Throwable) {
                e.goToSettings()
            }

    }
    private fun callToNumber(number: String) {
        // ACTION_CALL dials without a confirmation step, which is why CALL_PHONE is checked or
        // requested before this runs.
        val intent = Intent(
            Intent.ACTION_CALL,
            Uri.parse("tel:$number")
        )
        ContextCompat.startActivity(
            requireContext(),
            intent,
            null
        )
    }

    /**
     * Suspends until the user answers the system prompt; the call is placed only if askPermission
     * returns without throwing, and a refusal leads to the explanation dialog.
     */
    private suspend fun askPermissionAndCall(number: String) {
        try {
            activity?.askPermission(
                Manifest.permission.CALL_PHONE
            )
            callToNumber(number)
        } catch (e: PermissionException) {
            showPermissionExplanation(e, number)
        }
    }


    private fun showNoTelephonyDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.no_telephony))
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Открыть экран по имени AppState; неизвестное имя ведёт на Start
     */
    fun openInternalScreen(url: String?) {
        // A null name does nothing. The name must match an AppState constant exactly, since
        // valueOf is case-sensitive; any other string, such as a lowercase name, opens Start.
        if (url == null) return
        val page = try {
            AppState.valueOf(url)
        } catch (e: IllegalArgumentException) {
            AppState.Start
        }
        showScreenFromAppstate(page)
    }

    /**
     * Navigation is handed to the host activity's setFragment.
     */
    private fun showScreenFromAppstate(appPage: AppState){
        (activity as MainActivity).setFragment(appPage)
    }
}
