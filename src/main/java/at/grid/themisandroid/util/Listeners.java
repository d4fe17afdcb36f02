/*
 * Holds a no-argument callback for reporting that an operation failed.
 */
package at.grid.themisandroid.util;

public class Listeners {

    public interface OnFailListener {
        void onFail();
    }

}
