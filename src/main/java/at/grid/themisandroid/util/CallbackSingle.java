/*
 * Receives the single result of type T once an operation finishes.
 */
package at.grid.themisandroid.util;

public interface CallbackSingle<T> {
    void onFinished(T input);
}
