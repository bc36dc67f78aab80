/*
 * Delivers the whole ApiResponseGetWithdrawLimits envelope rather than its inner Response;
 * failures use the inherited methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetWithdrawLimits;

public interface ICallbackGetLimits extends ICallbackBase {
    void success(ApiResponseGetWithdrawLimits limits);
}
