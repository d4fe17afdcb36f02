/*
 * Dismisses the soft keyboard in two ways. One uses the given view's window token and then clears
 * the activity's focus. The other uses the focused view, or a new unattached View when nothing has
 * focus, and swallows any error.
 */
package at.grid.themisandroid.util.system;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{
	public static void hideKeyboard(View view, Activity activity)
	{
		InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(
			Context.INPUT_METHOD_SERVICE);

		if(view != null && inputManager != null)
		{
			inputManager.hideSoftInputFromWindow(
				view.getWindowToken(), 0);

			// Clearing focus keeps a focused text field from reopening the keyboard.
			View currentFocus = activity.getCurrentFocus();
			if(currentFocus != null)
			{
				currentFocus.clearFocus();
			}
		}
	}

	public static void hideKeyboardNew(Activity activity)
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager)activity.
				getSystemService(
					Context.INPUT_METHOD_SERVICE);

			// check if no view has focus:
			View currentFocus = activity.getCurrentFocus();
			if(currentFocus == null)
			{
				// Guards against a null focus so that getWindowToken can still be called.
				currentFocus = new View(activity);
			}
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		catch(Exception ignored)
		{
		}
	}
}
