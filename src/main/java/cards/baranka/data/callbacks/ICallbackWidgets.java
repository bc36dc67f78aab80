/*
 * Delivers the Widget list, whose entries may embed cards or checks; failures use the inherited
 * methods.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseWidgets;

public interface ICallbackWidgets extends ICallbackBase {
    void Success(List<ApiResponseWidgets.Widget> widgets);
}
