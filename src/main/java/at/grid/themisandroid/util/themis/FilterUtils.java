/*
 * Builds an empty filter by taking getCopy of the application's current filter and calling
 * clearAll on that result before returning it.
 */
package at.grid.themisandroid.util.themis;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;

public class FilterUtils {
    public static ThemisFilter getCleanFilter() {
        ThemisFilter copy = ThemisApplication.getInstance().getFilter().getCopy();
        copy.clearAll();
        return copy;
    }
}
