/*
 * Delivers ClientInfo, which AuthorizeActivity keeps in UserInfo.clientInfo before loading company
 * settings.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseClientInfo;

public interface ICallbackClientInfo extends ICallbackBase {
    void Success(ApiResponseClientInfo.ClientInfo clientInfo);
}
