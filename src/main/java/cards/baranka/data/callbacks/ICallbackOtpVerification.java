/*
 * Code check outcome; timeoutError gives the seconds AuthorizeActivity counts down before requests
 * are re-enabled.
 */
package cards.baranka.data.callbacks;

public interface ICallbackOtpVerification extends ICallbackBase {
    void success();

    void timeoutError(int seconds);
}
