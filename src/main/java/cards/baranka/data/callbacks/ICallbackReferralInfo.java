/*
 * Delivers ApiResponseReferralInfo.ReferralInfo on success; failures use the inherited fail and
 * error methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseReferralInfo;

public interface ICallbackReferralInfo extends ICallbackBase {
    void Success(ApiResponseReferralInfo.ReferralInfo referralInfo);
}
