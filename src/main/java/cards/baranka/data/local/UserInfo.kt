package cards.baranka.data.local

import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.MenuItemMapTitleType
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.gsonpref.gsonNullablePref

/**
 * Every property is persisted in SharedPreferences through Kotpref, so values survive app restarts
 * until overwritten or cleared.
 */
object UserInfo : KotprefModel() {
    /**
     * Номер телефона пользователя
     */
    var phone by nullableStringPref()

    /**
     * id пользователя
     */
    var customerId by nullableStringPref()

    /**
     * Код доступа
     */
    var pinCode by nullableStringPref()

    /**
     * Показана ли стартовая страница подключения
     */
    var isStarterUrlShown by booleanPref(false)

    /**
     * Информация о клиенте в формате json
     * */
    var clientInfo: ApiResponseClientInfo.ClientInfo? by gsonNullablePref()

    /**
     * Карты клиента в формате json
     * */
    var clientCards: List<ApiResponseClientCards.CardInfo>? by gsonNullablePref()


    var fromAuthoregistration by booleanPref(false)

    /**
     * whether the agreement has been accepted
     * */
    var agreementApplied by booleanPref(false)

    /**
     * pages in menu
     * */
    var appPages: ApiResponseGetAppPages.Pages? by gsonNullablePref()

    /**
     * menu map title type
     * */
    var menuItemMapTitleType: MenuItemMapTitleType? by gsonNullablePref()
}
