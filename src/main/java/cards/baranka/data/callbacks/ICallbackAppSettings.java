/*
 * Delivers the agreement content on success; AuthorizeActivity renders that text as HTML.
 */
package cards.baranka.data.callbacks;

public interface ICallbackAppSettings extends ICallbackBase {
    void Success(String agreementContent);
}
