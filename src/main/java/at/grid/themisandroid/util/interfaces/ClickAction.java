package at.grid.themisandroid.util.interfaces;

/**
 * Handles clicks on elements of a list
 */
public interface ClickAction {

    /**
     * Handles a click on an element
     *
     * @param position index of clicked element
     */
    void onClick(int position);

    /**
     * Handles a long click on an element
     *
     * @param position index of clicked element
     *
     * @return true if the event was handled else false
     */
    boolean onLongClick(int position);
}
