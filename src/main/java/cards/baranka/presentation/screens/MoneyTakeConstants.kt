/*
 * Internal string constants: the yes/no values sent with the payout-button analytics event, that
 * event's name and key, and four payout-method labels.
 */
package cards.baranka.presentation.screens

internal const val POSITIVE_PARAM = "yes"

internal const val NEGATIVE_PARAM = "no"

internal const val MONEY_TAKE_EVENT = "PO_payout_button_pressed"

internal const val MONEY_TAKE_EVENT_KEY = "payout"

internal const val BANK_CARD_NUMBER_KEY = "Карта банка"

internal const val QIWI_KEY = "QIWI кошелек"

internal const val BANK_ACCOUNT_KEY = "Банковский счет"

internal const val CARD_BY_PHONE_NUMBER_KEY = "Карта по номеру телефона"
