package cards.baranka.data.dataModels

/**
 * A park the phone belongs to; its customerId becomes UserInfo.customerId.
 */
data class ClientPark(
    val customerId: String? = null,
    val name: String? = null
)
