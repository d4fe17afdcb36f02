/*
 * Stand-in for fotoapparat's PendingResult (fotoapparat is not served by the registry). The
 * stand-in camera has its results at once, so the callback runs right away.
 */
package io.fotoapparat.result;

public final class PendingResult<T> {

    private final T result;

    PendingResult(T result) {
        this.result = result;
    }

    public void whenDone(WhenDoneListener<T> listener) {
        listener.whenDone(result);
    }
}
