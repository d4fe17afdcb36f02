/*
 * Stand-in for fotoapparat's Logger (fotoapparat is not served by the registry).
 */
package io.fotoapparat.log;

public interface Logger {

    void log(String message);
}
