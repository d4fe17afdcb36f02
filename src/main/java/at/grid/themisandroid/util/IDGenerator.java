/*
 * Hands out increasing int ids per instance, starting at 1.
 */
package at.grid.themisandroid.util;

public class IDGenerator {

    private int nextId = 1;

    public int getNextId() {
        return nextId++;
    }
}
