/*
 * Delivers the messageId number, as ApiResponseTicket holds it; failures use the inherited
 * methods.
 */
package cards.baranka.data.callbacks;

public interface ICallbackTicket extends ICallbackBase {
    void Success(int messageId);
}
