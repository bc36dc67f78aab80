/*
 * Delivers the whole ApiResponseGetWithdrawPreview envelope, not only its Preview; failures use
 * the inherited methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetWithdrawPreview;

public interface ICallbackGeWithdrawPreview extends ICallbackBase {
    void success(ApiResponseGetWithdrawPreview preview);
}
