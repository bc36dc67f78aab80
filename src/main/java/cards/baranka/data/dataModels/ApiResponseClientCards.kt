/*
 * Extends ApiResponse with a nullable list of CardInfo records, each a mutable set of nullable
 * card fields. @JvmField exposes those properties to Java as plain fields, with no getters or
 * setters.
 */
package cards.baranka.data.dataModels

class ApiResponseClientCards : ApiResponse() {
    var response: List<CardInfo>? = null

    data class CardInfo(
        @JvmField
        var text: String?,

        @JvmField
        var conditions: String?,

        @JvmField
        var code: String?,

        @JvmField
        var id: String?,

        @JvmField
        var name: String?,

        @JvmField
        var cardNumber: String?,

        @JvmField
        var balance: String?,

        @JvmField
        var balanceFrozen: String?,

        @JvmField
        var updateTime: String?,

        @JvmField
        var colorHex: String?,

        @JvmField
        var logoUrl: String?,

        @JvmField
        var canDeposit: Int?,

        @JvmField
        var canWithdraw: Int?,

        @JvmField
        var useForDeposit: Int?,

        @JvmField
        var title: String?
    ) {
        /**
         * Uses title when it has text and otherwise falls back to cardNumber, or to "" if that is
         * null too. For example, title "" with cardNumber "1234" gives "1234".
         */
        fun head() : String {
            if (title.isNullOrEmpty())
                return cardNumber ?: ""
            else
                return title ?: ""
        }
    }
}
