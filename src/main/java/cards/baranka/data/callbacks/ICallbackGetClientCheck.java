/*
 * Delivers one ApiResponseGetClientCheck.ClientCheck on success; failures use the inherited fail
 * and error.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetClientCheck;

public interface ICallbackGetClientCheck extends ICallbackBase {
    void Success(ApiResponseGetClientCheck.ClientCheck check);
}
