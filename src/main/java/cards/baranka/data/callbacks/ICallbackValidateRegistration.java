/*
 * Completion callback with no payload; failures arrive through the inherited fail and error.
 */
package cards.baranka.data.callbacks;

public interface ICallbackValidateRegistration extends ICallbackBase {
    void Success();
}
