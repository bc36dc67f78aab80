/*
 * Delivers TicketDescription.Response on success; failures use the inherited fail and error
 * methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.TicketDescription;

public interface ICallbackTicketDescription extends ICallbackBase {
    void Success(TicketDescription.Response ticketDescription);
}
