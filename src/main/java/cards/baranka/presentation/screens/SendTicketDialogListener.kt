/*
 * Handles the two buttons of the payout dialog. The negative button logs "no" and hides the
 * loader. The positive button shows the counting loader, logs "yes" and, when MainActivity has a
 * selected card, sends a ticket through TaxiApi.createBTicket. Each outcome hides the loader,
 * clears the sum field and pushes the result or error screen. The screen's loaderScreen,
 * resultScreen and errorScreen are dereferenced with !!, so they must be set before the dialog is
 * clicked.
 */
package cards.baranka.presentation.screens

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import cards.baranka.data.callbacks.ICallbackTicket
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.analytics.reportFirebaseEvent
import cards.baranka.framework.analytics.reportYmEvent
import cards.baranka.framework.analytics.sendAmplitudeEvent
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.MoneyTakeScreen.Companion.TAG
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity
import timber.log.Timber

internal class SendTicketDialogListener(
    private val screen: MoneyTakeScreen,
    private val handler: Handler,
    private val ctx: Context?,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other button, such as neutral, matches no branch and does nothing.
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                screen.sendAmplitudeMoneyTakeEvent(NEGATIVE_PARAM)

                screen.loaderScreen!!.hide()
            }
            DialogInterface.BUTTON_POSITIVE -> {
                // The loader goes up before the request is sent, and every callback branch below
                // takes it down again.
                screen.loaderScreen!!.showCountingBills()
                screen.sendAmplitudeMoneyTakeEvent(POSITIVE_PARAM)
                val activity = screen.activity as? MainActivity
                val cardId = activity?.selectedCardId
                // No request is sent when the host isn't MainActivity or no card is selected; the
                // loader is then taken down.
                if (cardId != null) {
                    // The request carries UserInfo.phone, the selected card id and screen.curSum,
                    // and the answer comes back through the callback object below.
                    TaxiApi.createBTicket(
                        UserInfo.phone,
                        cardId,
                        screen.curSum,
                        object : ICallbackTicket {
                            override fun Success(id: Int)
                            { // Если ошибок нет и заявка подалась успешно
                                reportYmEvent("create_transaction")
                                sendAmplitudeEvent("create_transaction")
                                // Firebase gets the returned ticket id and the sum, both read
                                // before resetEditSum runs below.
                                reportFirebaseEvent("create_transaction", mapOf("transaction_id" to id, "amount" to screen.curSum))

                                screen.loaderScreen!!.hide() // Убираем экран ожидания создания заявки на вывод средств
                                // The sum field is cleared on all three outcomes: success, fail
                                // and error alike.
                                screen.resetEditSum()
                                // Given to the result screen; when invoked, it posts to handler
                                // and starts ClientTicketsActivity from ctx, which was captured
                                // when this listener was built.
                                val onDialogButtonCallback =
                                    MoneyResultScreen.ICallback {
                                        handler.post {
                                            if (ctx != null) {
                                                Timber.tag(TAG)
                                                    .e(" MoneyTakeScreen SendTicket ctx = $ctx")
                                                val intent = Intent(ctx, ClientTicketsActivity::class.java)
                                                // NO_ANIMATION skips the transition, and CLEAR_TOP
                                                // brings an existing ClientTicketsActivity in the
                                                // task forward by finishing the activities above it.
                                                intent.addFlags(
                                                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                                )
                                                ctx.startActivity(intent)
                                            } else {
                                                // Without a context, the tickets list is not opened;
                                                // only this log line is written.
                                                Timber.tag(TAG).e(" MoneyTakeScreen SendTicket ctx == null")
                                            }
                                        }
                                    }
                                // Success pushes the result screen first and then fills it with
                                // the title, message, a true flag and the tickets callback.
                                screen.pushFragment(screen.resultScreen!!)
                                screen.resultScreen!!.show(
                                    "Готово!",
                                    "Заявка успешно исполнена.",
                                    true,
                                    onDialogButtonCallback,
                                )
                            }

                            override fun fail(error: String) { // Если не удалось подать заявку по каким то причинам
                                sendAmplitudeEvent("create_transaction_error")
                                reportYmEvent("create_transaction_error")
                                // fail carries a message string, which goes both into the Firebase
                                // event and onto the error screen.
                                reportFirebaseEvent("create_transaction_error", mapOf("error" to error, "amount" to screen.curSum))

                                screen.loaderScreen!!.hide() // Убираем экран ожидания создания заявки на вывод средств
                                screen.resetEditSum()
                                // Here the error screen is filled before it is pushed; its
                                // callback is empty, so invoking it does nothing further.
                                screen.errorScreen!!.show(error, object : MoneyErrorScreen.ICallback {
                                    override fun Callback() {
                                    }
                                })
                                screen.pushFragment(screen.errorScreen!!)
                            }

                            // error gets a Throwable rather than a message, so it sends no
                            // analytics and uses the show overload without text.
                            override fun error(throwable: Throwable) {
                                screen.loaderScreen!!.hide() // Убираем экран ожидания создания заявки на вывод средств
                                throwable.printStackTrace()
                                screen.resetEditSum()
                                screen.errorScreen!!.show(object : MoneyErrorScreen.ICallback {
                                    override fun Callback() {
                                    }
                                })
                                screen.pushFragment(screen.errorScreen!!)
                            }
                        },
                    )
                } else screen.loaderScreen!!.hide()
            }
        }
    }
}
