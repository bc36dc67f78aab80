/*
 * Phone registration outcome: Success says whether a code is needed, error adds an errorType, and
 * timeoutError gives the seconds to wait.
 */
package cards.baranka.data.callbacks;

public interface ICallbackUserRegisterWithAuth extends ICallbackBase {
    void Success(boolean needSmsVerification);

    void error(String error, String errorType);

    void timeoutError(int seconds);
}
