/*
 * Base list row with a numeric id and one text line, which is also what toString returns.
 */
package at.grid.themisandroid.view.wrappers;

public class OneLineItem {
    private String firstLine;
    private long id;

    public OneLineItem(long id, String firstLine) {
        this.id = id;
        this.firstLine = firstLine;
    }
    
    public String getFirstLine() {
        return firstLine;
    }

    public long getId() {
        return id;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * Returns the first line as is, so toString gives null when no line was set.
     */
    @Override
    public String toString() {
        return getFirstLine();
    }
}
