/*
 * Delivers the ApiResponseRegistrationGetAutoReg.Response object on success; failures use the
 * inherited fail and error methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg;

public interface ICallbackRegistrationGetAutoReg extends ICallbackBase {
    void Success(ApiResponseRegistrationGetAutoReg.Response response);
}
