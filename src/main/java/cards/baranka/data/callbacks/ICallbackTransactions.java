/*
 * Delivers the Transaction list on success; failures use the inherited fail and error methods.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseTransactions;

public interface ICallbackTransactions extends ICallbackBase {
    void Success(List<ApiResponseTransactions.Transaction> transactions);
}
