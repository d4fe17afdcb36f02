/*
 * Resolves string and plural resources through the activity held by ProjectController, so no
 * Context parameter is needed. Both methods return null whenever no activity is set.
 */
package at.grid.themisandroid.util.system;

import android.app.Activity;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;

import at.grid.themisandroid.controller.ProjectController;

public class StringUtils
{

	public static String getQuantityString(
		@PluralsRes int res, int quantity, Object... args) {
        
        Activity context = ProjectController.getInstance().getActivity();
        
        if(context != null)
        {
            // The quantity picks the locale's plural form, for example "one" for 1 in English, and
            // args fill that form's format placeholders.
            return context.getResources().getQuantityString(
                res, quantity, args);
        }
        
		return null;
	}

    public static String getString(@StringRes int res)
    {
        Activity context = ProjectController.getInstance().getActivity();
        
        if(context != null)
        {
            return context.getString(res);
        }
        
        return null;
    }
}
