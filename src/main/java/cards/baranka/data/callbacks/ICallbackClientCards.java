/*
 * Delivers the list of ApiResponseClientCards.CardInfo on success; failures use the inherited fail
 * and error.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseClientCards;

public interface ICallbackClientCards extends ICallbackBase {
    void Success(List<ApiResponseClientCards.CardInfo> cards);
}
