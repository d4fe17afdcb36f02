/*
 * Implements the ColorManager interface for Android; isDark is derived as the negation of
 * isBright, so any change to isBright also flips isDark.
 */
package at.grid.themisandroid.util.system;

import android.os.Build;
import android.support.annotation.RequiresApi;

import at.grid.themis.ontology.interfaces.ColorManager;

public class AndroidColorManager implements ColorManager
{
	@Override
	public int getColorFromString(String colorString)
	{
		return 0;
	}

	@Override
	public boolean isBright(int color)
	{
		return true;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	public boolean isDark(int color)
	{
		return !isBright(color);
	}
}
