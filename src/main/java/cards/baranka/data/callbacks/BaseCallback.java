/*
 * Generic result callback: success receives the loaded value, fail receives the error text.
 */
package cards.baranka.data.callbacks;

public interface BaseCallback<T> {
    void success(T data);

    void fail(String error);
}
