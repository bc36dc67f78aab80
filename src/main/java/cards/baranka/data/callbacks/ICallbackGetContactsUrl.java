/*
 * Delivers a URL string on success; failures use the inherited fail and error methods.
 */
package cards.baranka.data.callbacks;

public interface ICallbackGetContactsUrl extends ICallbackBase {
    void success(String url);
}
