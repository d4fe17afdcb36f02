/*
 * Stand-in for fotoapparat's result callback (fotoapparat is not served by the registry).
 */
package io.fotoapparat.result;

public interface WhenDoneListener<T> {

    void whenDone(T result);
}
