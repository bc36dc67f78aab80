/*
 * Delivers Pages, which AuthorizeActivity saves to UserInfo.appPages before opening MainActivity.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetAppPages;

public interface ICallbackGetAppPages extends ICallbackBase {
    void Success(ApiResponseGetAppPages.Pages pages);
}
