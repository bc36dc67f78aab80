/*
 * Completion callback with no payload; failures arrive through the inherited fail and error.
 */
package cards.baranka.data.callbacks;

public interface ICallbackCreateFillTicket extends ICallbackBase {
    void Success();
}
