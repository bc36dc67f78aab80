/*
 * Delivers the ClientPark list that AuthorizeActivity turns into one button per park.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.ClientPark;

public interface ICallbackParks extends ICallbackBase {
    void Success(List<ClientPark> parks);
}
