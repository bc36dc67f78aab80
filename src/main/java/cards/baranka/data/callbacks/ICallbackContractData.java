/*
 * Delivers ContractData, the contract text with its form fields; failures use the inherited
 * methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseContractData;

public interface ICallbackContractData extends ICallbackBase {
    void success(ApiResponseContractData.ContractData contractData);
}
