package at.grid.themisandroid.util.interfaces;

/**
 * Simple callback without arguments
 */
public interface SimpleAction {

    /**
     * Called when the action has been performed
     */
    void onPerformed();

}
