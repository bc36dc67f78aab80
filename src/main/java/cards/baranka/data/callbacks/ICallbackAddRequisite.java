/*
 * Completion callback with no payload; failures arrive through the inherited fail and error
 * methods.
 */
package cards.baranka.data.callbacks;

public interface ICallbackAddRequisite extends ICallbackBase {
    void success();
}
