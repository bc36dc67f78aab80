package cards.baranka.data.local

/**
 * getAppPageByType matches type exactly and case-sensitively; lastTitle stays fixed while title
 * changes per lookup.
 */
enum class AppPage(
    val type: String,
    val lastTitle: String,//для заголовка страницы
    var analyticsId: String? = null,
    var data: Data? = null,
    var title: String? = null,
) {
    DASHBOARD("DASHBOARD", "Начальный экран"),
    BALANCES("BALANCES", "Мои балансы"),
    CASHBOX("CASHBOX", "Онлайн-касса"),
    WITHDRAWALS("WITHDRAWALS", "Заявки на вывод"),
    REQUISITES("REQUISITES", "Мои реквизиты"),
    REFERAL_BONUSES("REFERAL_BONUSES", "Бонусы за приглашения"),
    REFER_FRIEND("REFER_FRIEND", "Пригласи друга"),
    START_WORK("START_WORK", "Начало работы"),
    NEWS("NEWS", "Новости"),
    CONTACTS("CONTACTS", "Контакты"),
    LOAN("LOAN","Деньги до зарплаты"),
    EXTERNAL_LINK("EXTERNAL_LINK", "Запчасти"),
    DISCOUNT("DISCOUNT", "Получи скидку"),

    PROMO_INTERNAL(
        "PROMO_INTERNAL",
        "PROMO_INTERNAL"
    ),
    BRAND_CUSTOM_MENU_PAGE(
        "BRAND_CUSTOM_MENU_PAGE",
        "BRAND_CUSTOM_MENU_PAGE"
    ),

    NONE("", ""), //пустая страница, если тип не найден
    ;

    //Дополнительные данные, которые передаются на страницу помимо static данных
    sealed class Data {
        //Класс для обработки типов внутренних страниц
        data class UrlData(
            val url: String,
            val type: String? = null,
        ) : Data()
    }

    companion object {
        //ищем страницу по типу
        fun getAppPageByType(
            pageType: String?,
            analyticsId: String?,
            data: Data? = null,//класс с данными для каждого типа страницы в отдельности
            title: String? = null,
        ): AppPage {
            // Enum entries are singletons, so these writes are shared: every holder of a page sees
            // the latest lookup's analyticsId, data and title. A screen that shows a page repeats
            // its own lookup when it reads them (AbstractWebViewScreen.argumentPage).
            values().forEach { appPage ->
                //сравниваем строки
                if (pageType == appPage.type) {
                    appPage.analyticsId = analyticsId
                    appPage.data = data
                    appPage.title = title
                    //возвращаем находку
                    return appPage
                }
            }
            // A null or unmatched type returns NONE without resetting its fields.
            return NONE
        }
    }
}
