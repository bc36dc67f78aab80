/*
 * Delivers the list of ApiResponseReferralPeriods.Period entries on success; failures use the
 * inherited fail and error.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseReferralPeriods;

public interface ICallbackReferralPeriods extends ICallbackBase {
    void Success(List<ApiResponseReferralPeriods.Period> periods);
}
