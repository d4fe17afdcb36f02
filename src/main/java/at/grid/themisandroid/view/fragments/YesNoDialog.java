/*
 * Shows a confirmation dialog with yes and no buttons, plus static helpers that build and show
 * one, such as a delete prompt that calls a delete listener on yes. Yes runs the given click
 * listener. No runs the optional no listener or, if there is none, the optional cancel listener.
 * Back press or a tap outside runs only the cancel listener. The public constructor passes
 * neither, so No simply dismisses.
 */
package at.grid.themisandroid.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import at.grid.themisandroid.R;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.DialogUtils;

public class YesNoDialog {

	private AlertDialog.Builder builder;
	private AlertDialog dialog;


	public YesNoDialog(Activity context, String title, String message, DialogInterface.OnClickListener onYesClick) {
		init(context, title, message, onYesClick, null, null);
	}

	private YesNoDialog(Activity context, String title, String message, DialogInterface.OnClickListener onYesClick, OnCancelListener onCancel, DialogInterface.OnClickListener onNoClick) {
		init(context, title, message, onYesClick, onCancel, onNoClick);
	}

	public static void deleteElement(Activity context, String title, CmsUtils.OnDeleteListener listener) {
		deleteElement(context, title, context.getString(R.string.are_you_sure_delete), listener);
	}

	public static void deleteElement(Activity context, String title, String text, CmsUtils.OnDeleteListener listener) {
		// The delete listener runs only on yes; no or cancel just close the dialog.
		new YesNoDialog(context, title, text, (dialog, which) -> listener.onDelete()).show(context);
	}

	private void init(Activity context, String title, String message, DialogInterface.OnClickListener onYesClick, OnCancelListener onCancel, DialogInterface.OnClickListener onNoClick) {
		this.builder = new AlertDialog.Builder(context);

		builder.setTitle(title).
				setMessage(message).
				setPositiveButton(R.string.done_yes, onYesClick).
				setNegativeButton(R.string.done_no, (dialog, which) -> {
					// A no listener takes priority over the cancel listener for the no button.
					// Both are never called for one tap.
					if (onNoClick != null) {
						onNoClick.onClick(dialog, which);
					} else if (onCancel != null) {
						onCancel.onCancel();
					}
				}).setOnCancelListener(dialog -> {
					if (onCancel != null) {
						onCancel.onCancel();
					}
				});
	}

	public static void show(Activity context, String title, String message, DialogInterface.OnClickListener onYesClick) {
		// Only this overload posts to the main thread through ThreadUtils. The other static show
		// methods build and show the dialog on the caller's thread, so they must be called on the
		// UI thread.
		ThreadUtils.runOnMain(() -> new YesNoDialog(context, title, message, onYesClick).show(context));
	}

	public static void show(Activity context, String title, String message, DialogInterface.OnClickListener onYesClick, OnCancelListener onCancel) {
		new YesNoDialog(context, title, message, onYesClick, onCancel, null).show(context);
	}

	public static void show(Activity context, String title, String message, DialogInterface.OnClickListener onYesClick, OnCancelListener onCancel, DialogInterface.OnClickListener onNoClick) {
		new YesNoDialog(context, title, message, onYesClick, onCancel, onNoClick).show(context);
	}

	public void show(Activity activity) {
		if (dialog == null) {
			dialog = builder.create();
		}

		dialog.show();

		// Button colouring is applied after show(), when the dialog's buttons exist.
		DialogUtils.setDialogButtonColor(activity, dialog);
	}

	public interface OnCancelListener {

		void onCancel();
	}
}
