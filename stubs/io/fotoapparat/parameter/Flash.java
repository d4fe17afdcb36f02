/*
 * Stand-in for fotoapparat's flash modes (fotoapparat is not served by the registry).
 */
package io.fotoapparat.parameter;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
