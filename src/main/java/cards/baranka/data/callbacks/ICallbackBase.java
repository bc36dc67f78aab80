/*
 * Shared failure half of most callbacks: fail carries a message, error a thrown exception.
 */
package cards.baranka.data.callbacks;

public interface ICallbackBase {
    void fail(String error);

    void error(Throwable throwable);
}
