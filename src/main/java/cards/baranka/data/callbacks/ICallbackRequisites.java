/*
 * Delivers the Requisites list, each entry with its account, default flag and field columns.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseGetRequisites;

public interface ICallbackRequisites extends ICallbackBase {
    void Success(List<ApiResponseGetRequisites.Requisites> requisites);
}
