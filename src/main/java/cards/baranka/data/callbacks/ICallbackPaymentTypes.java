/*
 * Delivers the PaymentType list, each entry with its raw field descriptions; failures use the
 * inherited methods.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;

public interface ICallbackPaymentTypes extends ICallbackBase {
    void Success(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes);
}
