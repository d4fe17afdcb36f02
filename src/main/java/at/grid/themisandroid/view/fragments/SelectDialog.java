/*
 * Shows a single-choice list dialog built from an array resource with one item preselected.
 * Tapping an item reports its position to the listener and closes the dialog at once, with no
 * confirm step. As in the other dialog classes here, show() builds the dialog only on the first
 * call.
 */
package at.grid.themisandroid.view.fragments;

import android.app.Activity;
import android.support.annotation.ArrayRes;
import android.support.v7.app.AlertDialog;

import at.grid.themisandroid.util.view.DialogUtils;

public class SelectDialog {

	private static final int DEFAULT_VALUE = 2;

	private int value = -1;

	private SelectDialogListener listener;

	private AlertDialog.Builder builder;
	private AlertDialog dialog;


	public SelectDialog(Activity activity, String title, @ArrayRes int itemsResId, int value, SelectDialogListener listener) {
		this.value = value;
		this.listener = listener;
		init(activity, title, itemsResId);
	}

	private void init(Activity activity, String title, @ArrayRes int itemsResId) {
		// -1 means no preselection was given, so the DEFAULT_VALUE index is checked instead.
		if (value == -1) {
			value = DEFAULT_VALUE;
		}

		this.builder = new AlertDialog.Builder(activity);

		final SelectDialog dialog = this;

		builder.setTitle(title).setSingleChoiceItems(itemsResId, value, (dialogInterface, i) -> {
            // The listener is called without a null check, so it must be set.
            dialog.listener.onListItemSelected(i);
            dialogInterface.dismiss();
        });
	}


	public void show(Activity activity) {
		if (dialog == null) {
			dialog = builder.create();
		}

		dialog.show();

		DialogUtils.setDialogButtonColor(activity, dialog);
	}

	public interface SelectDialogListener {

		void onListItemSelected(int position);

	}

}
