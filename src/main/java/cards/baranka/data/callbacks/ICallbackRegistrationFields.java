/*
 * Delivers the form fields and the autoRegistration flag, the two parts of
 * ApiResponseGetRegistrationFields.Response, as separate arguments.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;

public interface ICallbackRegistrationFields extends ICallbackBase {
    void Success(List<ApiResponseGetRegistrationFields.Field> fields, boolean autoRegistration);
}
