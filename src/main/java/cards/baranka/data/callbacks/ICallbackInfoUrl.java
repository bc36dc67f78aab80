/*
 * Delivers a URL string through Success; failures use the inherited fail and error methods.
 */
package cards.baranka.data.callbacks;

public interface ICallbackInfoUrl extends ICallbackBase {
    void Success(String url);
}
