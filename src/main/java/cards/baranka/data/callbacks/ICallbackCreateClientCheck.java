/*
 * Delivers the created ApiResponseCreateClientCheck.ClientCheck on success; failures use the
 * inherited fail and error.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseCreateClientCheck;

public interface ICallbackCreateClientCheck extends ICallbackBase {
    void Success(ApiResponseCreateClientCheck.ClientCheck check);
}
