/*
 * Shows one receipt as a QR code built from the url argument, next to its id and creation date,
 * and lets the user delete it through TaxiApi. getInstance packs the arguments into a Bundle, and
 * onCreateView reads them back into fields. onStart then wires the buttons, draws the code and
 * tries to raise the system screen brightness; onDestroyView restores it if it was raised. Both
 * brightness changes pass through checkWriteSettingsPermission, which either acts now or sends the
 * user once to the system settings page. The stored lastFragment decides where cancel and a
 * successful delete lead.
 */
package cards.baranka.presentation.screens.cash

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.callbacks.ICallbackRemoveClientCheck
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.toast
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AppState

import net.glxn.qrgen.android.QRCode

import timber.log.Timber

class CashQRScreen : Screen() {

    /**
     * These codes only pick a branch inside checkWriteSettingsPermission; they are never handed to
     * the system.
     */
    private val writeSettingsPermissionCodeIncreaseBrightness = 1
    private val writeSettingsPermissionCodeRevertBrightness = 2

    /**
     * isBrightnessChanged is set by increaseBrightness and cleared by revertBrightness;
     * curBrightness holds the level read just before raising and only matters while the flag is
     * true.
     */
    private var isBrightnessChanged = false
    private var curBrightness = 0
    private var isWriteSettingsAsked = false

    /**
     * These start as empty strings, but after getValuesFromArguments they are null if the fragment
     * has no arguments bundle.
     */
    private var checkId: String? = ""
    private var creationDate: String? = ""
    private var url: String? = ""

    /**
     * Chooses the destination of both the cancel button and the post-delete navigation.
     */
    private var lastFragment = OnlineCashActivity.LastScreen.NONE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The arguments are read here, before onStart, because onStart uses checkId, creationDate,
        // url and lastFragment.
        getValuesFromArguments()
        return inflater.inflate(R.layout.fragment_cash_qr, container, false)
    }

    private fun getValuesFromArguments() {
        checkId = arguments?.getString(ID_KEY, "")
        creationDate = arguments?.getString(CREATION_DATE_KEY, "")
        url = arguments?.getString(URL_KEY, "")
        // The "lastFragment" key is written as a literal in getInstance too, so both places must
        // match; with no arguments, getLastScreen receives null.
        lastFragment = OnlineCashActivity.LastScreen.getLastScreen(arguments?.getInt("lastFragment", 0))
    }

    override fun onStart() {
        super.onStart()

        (activity as OnlineCashActivity?)?.setMenuHeaderVisibility(false)

        // Listeners are set again on every onStart, and each call replaces the previous listener.
        requireView().findViewById<TextView>(R.id.buttonCheckDelete).setOnClickListener {
            showCheckDeleteDialog()
        }

        requireView().findViewById<ImageView>(R.id.buttonCancel).setOnClickListener {
            Timber.tag("CashQRScreen").e(" buttonCancel lastFragment: " + lastFragment )
            // For START_SCREEN, the global state and MainActivity's fragment are set to Start
            // first. MainActivity is then launched with SINGLE_TOP and CLEAR_TOP, so an existing
            // instance in the task is reused and activities above it are finished. Every other
            // value falls back to the activity's back handling.
            when (lastFragment) {
                OnlineCashActivity.LastScreen.START_SCREEN -> {
                    GlobalData.changeAppState = AppState.Start
                    MainActivity.getInstance()?.setFragment(AppState.Start)

                    val intent = Intent(activity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
                else -> activity?.onBackPressed()
            }
        }

        setQRCode()

        requireView().findViewById<TextView>(R.id.checkNumber).text = checkId
        requireView().findViewById<TextView>(R.id.checkDate).text = creationDate

        // Runs on each onStart; the guard in increaseBrightness keeps a later call from
        // overwriting the saved level.
        checkWriteSettingsPermission(writeSettingsPermissionCodeIncreaseBrightness)
    }

    override fun onDestroyView() {
        // If the permission is no longer held, this becomes a settings-page request instead, and
        // only when the page was not already opened from this screen.
        if (isBrightnessChanged) checkWriteSettingsPermission(writeSettingsPermissionCodeRevertBrightness)
        super.onDestroyView()
    }

    override fun hide() {}

    override fun isCurrentScreenVisible(): Boolean {
        return true
    }

    override fun show() {}

    /**
     * The request code picks the action. If the permission is already granted, that action runs
     * now. If it is denied, the user is sent to the system's settings page for it.
     */
    private fun checkWriteSettingsPermission(permissionCode: Int) {
        context?.let { context ->
            // WRITE_SETTINGS is a special permission: canWrite tells whether the app holds it, and
            // only the system's settings page grants it.
            if (Settings.System.canWrite(context)) {
                if (permissionCode == writeSettingsPermissionCodeIncreaseBrightness) {
                    increaseBrightness()
                } else if (permissionCode == writeSettingsPermissionCodeRevertBrightness) {
                    revertBrightness()
                }
            } else {
                // The settings page is opened once per screen, so a user who declines it can
                // still use the screen; the next onStart raises the brightness if it was granted.
                if (!isWriteSettingsAsked) activity?.let { activity ->
                    isWriteSettingsAsked = true
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.packageName)))
                }
            }
        }
    }

    private fun increaseBrightness() {
        // Already raised by an earlier onStart: the level saved then is the one to restore.
        if (isBrightnessChanged) return
        isBrightnessChanged = true

        // The level is read before it is overwritten, so revertBrightness can put it back.
        curBrightness = Settings.System.getInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

        Settings.System.putInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 250)
    }

    private fun revertBrightness() {
        // Writes back whatever curBrightness holds, which is the level read in increaseBrightness.
        Settings.System.putInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS, curBrightness)
        isBrightnessChanged = false
    }

    private fun setQRCode() {
        // The side of the square code is 80% of the screen width in dp, converted to pixels by
        // dpToPx. For example, a 360 dp wide screen gives 288 dp, then that many dp in pixels.
        val size = dpToPx(0.8f * resources.configuration.screenWidthDp).toInt()
        val myBitmap: Bitmap =
            QRCode.from(url)
                .withSize(size, size)
                .bitmap()
        // The bitmap is rebuilt from url on every onStart.
        requireView().findViewById<ImageView>(R.id.checkImage).setImageBitmap(myBitmap)
    }

    private fun showCheckDeleteDialog() {
        context?.let { context ->
            val title: String = context.getString(R.string.delete_check_alert_title) + checkId
            val builder = AlertDialog.Builder(context)
            builder.setMessage(title)

            builder.setPositiveButton("ДА") { dialog: DialogInterface, _ ->
                TaxiApi.removeBClientCheck(UserInfo.phone, checkId, object : ICallbackRemoveClientCheck {
                    override fun Success() {
                        activity?.toast("Чек удален.")
                        leaveAfterDelete(dialog)
                    }
                    override fun fail(error: String) {
                        Timber.tag("CashQRScreen").e("CheckDelete error " + error)
                        activity?.let { it.toast(it.getString(R.string.money_error_default)) }
                    }
                    override fun error(throwable: Throwable) {
                        Timber.tag("CashQRScreen").e("CheckDelete throwable " + throwable)
                        activity?.let { it.toast(it.getString(R.string.money_error_default)) }
                    }
                })
            }

            builder.setNegativeButton("НЕТ") { dialog: DialogInterface, _ ->
                dialog.dismiss()
            }

            // show returns the created dialog, whose window dim is then set to 0.8.
            builder.show()?.window?.setDimAmount(0.8f)
        }
    }

    /**
     * Follows the cancel handling, except for CHECK_LIST. There a new CashCheckListScreen replaces
     * this screen in onlineCashFragmentContainer, and the transaction is added to the back stack.
     */
    private fun leaveAfterDelete(dialog: DialogInterface) {
                Timber.tag("CashQRScreen").e(" showCheckDeleteDialog lastFragment: " + lastFragment )
                when (lastFragment) {
                    OnlineCashActivity.LastScreen.CHECK_LIST -> {
                        activity?.supportFragmentManager?.beginTransaction()?.apply {
                            replace(R.id.onlineCashFragmentContainer, CashCheckListScreen.getInstance(OnlineCashActivity.FragmentType.NONE.ordinal))
                            addToBackStack(null)
                            commit()
                        }
                    }

                    OnlineCashActivity.LastScreen.START_SCREEN -> {
                        GlobalData.changeAppState = AppState.Start
                        MainActivity.getInstance()?.setFragment(AppState.Start)

                        val intent = Intent(activity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                    else -> {
                        // The dialog is dismissed before going back.
                        dialog.dismiss()
                        activity?.onBackPressed()
                    }
                }
    }

    companion object {
        const val ID_KEY = "id"
        const val CREATION_DATE_KEY = "creationDate"
        const val URL_KEY = "url"

        /**
         * Packs every value into the arguments Bundle; lastFragmentOrdinal is turned back into a
         * LastScreen by getLastScreen in getValuesFromArguments.
         */
        @Synchronized
        fun getInstance(
            checkId: String?,
            creationDate: String?,
            url: String?,
            lastFragmentOrdinal: Int,
        ): CashQRScreen {
            return CashQRScreen().apply {
                arguments = Bundle().apply {
                    putString(ID_KEY, checkId)
                    putString(CREATION_DATE_KEY, creationDate)
                    putString(URL_KEY, url)
                    putInt("lastFragment", lastFragmentOrdinal)
                }
            }
        }
    }

}
