/*
 * Delivers the ApiResponseReferralHistoryByPeriod.HistoryByPeriod object on success; failures use
 * the inherited fail and error methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod;

public interface ICallbackReferralHistoryByPeriod extends ICallbackBase {
    void Success(ApiResponseReferralHistoryByPeriod.HistoryByPeriod history);
}
