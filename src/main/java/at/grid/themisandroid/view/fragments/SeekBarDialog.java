/*
 * Shows a modal dialog with a seek bar that picks a whole number between a minimum and a maximum,
 * with a label under the bar that shows either the number or a caller-supplied title. The bar
 * works on offsets from the minimum, so progress p stands for the value p + minValue. The
 * constructor builds the dialog once through init, and show() reuses it after moving the bar to
 * the current value. The listener hears each bar movement, an OK that changed the value, and each
 * cancel. Cancelling restores the value last confirmed, or the constructor's value if nothing was
 * confirmed.
 */
package at.grid.themisandroid.view.fragments;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.grid.themisandroid.R;
import at.grid.themisandroid.util.view.DialogUtils;

public class SeekBarDialog {

	private static final int DEFAULT_VALUE = 20;

	private SeekBar seek;
	/**
	 * Current value, kept as a float and passed to the listener cast to int, which truncates any
	 * fraction.
	 */
	private float value = DEFAULT_VALUE;
	/**
	 * Value restored on cancel; OK overwrites it so a later cancel returns to the last confirmed
	 * choice.
	 */
	private float initialValue = DEFAULT_VALUE;
	private float minValue = 0.0F;
	private float maxValue = 100.0F;

	private SeekBarDialogListener listener;
	private String title;
	/**
	 * Optional label per progress step, indexed by progress rather than by value.
	 */
	private String[] titles;

	private AlertDialog.Builder builder;
	private AlertDialog dialog;


	public SeekBarDialog(Activity activity, String title, float value, float minValue, float maxValue, SeekBarDialogListener listener) {
		this(activity, title, value, minValue, maxValue, null, listener);
	}

	public SeekBarDialog(Activity activity, String title, float value, float minValue, float maxValue, String[] titles, SeekBarDialogListener listener) {
		this.title = title;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.listener = listener;
		this.titles = titles;
		this.value = value;
		this.initialValue = value;
		init(activity);
	}

	private void init(Activity activity) {
		this.builder = new AlertDialog.Builder(activity);

		final RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);


		final TextView label = new TextView(activity);

		seek = new SeekBar(activity);
		seek.setId(View.generateViewId());
		// The bar runs from 0 to max - min. For example, min 10 and max 50 give a bar range of
		// 0..40, and progress 15 stands for 25.
		seek.setMax((int) (this.maxValue - this.minValue));
		seek.setKeyProgressIncrement(1);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// The from-user flag is ignored, so moves made by show() also update the label and
				// reach the listener.
				setText(label, seekBar.getProgress());

				if (SeekBarDialog.this.listener != null) {
					SeekBarDialog.this.listener.onValueChanged((int) (seek.getProgress() + minValue));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing to do
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing to do
			}
		});

		RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int verticalMargin = (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin);
		seekParams.setMargins(verticalMargin, verticalMargin, verticalMargin, 0);

		layout.addView(seek, seekParams);

		// The bar is still at 0 here, so the label starts at the minimum (or titles[0]) until
		// show() moves the bar.
		setText(label, seek.getProgress());
		label.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Needs the generated id from above so the label can sit below the bar.
		labelParams.addRule(RelativeLayout.BELOW, seek.getId());

		layout.addView(label, labelParams);

		final SeekBarDialog dialog = this;

		this.builder.setTitle(title).setView(layout).setPositiveButton(activity.getString(R.string.ok), (dialogInterface, i) -> {
			float newValue = (dialog.seek.getProgress() + dialog.minValue);
			// Confirming without moving away from the current value does not notify the listener.
			if (newValue != dialog.value) {
				dialog.value = newValue;
				// `value` is this dialog's own field, just set to newValue, so the confirmed value
				// becomes the one restored on cancel.
				dialog.initialValue = value;
				if (dialog.listener != null) {
					dialog.listener.onValueSelected((int) newValue);
				}
			}
		}).setNegativeButton(activity.getString(R.string.cancel), (dialogInterface, i) -> {
			dialog.value = dialog.initialValue;
			if (dialog.listener != null) {
				dialog.listener.onCancel((int) dialog.initialValue);
			}
		}).setOnCancelListener(dialogInterface -> {
			dialog.value = dialog.initialValue;
			if (dialog.listener != null) {
				dialog.listener.onCancel((int) dialog.initialValue);
			}
		});
	}

	private void setText(TextView label, int progress) {
		// A title is used only when the array has an entry for this progress. Otherwise the number
		// is shown: with min 10 and progress 5 the label reads "10" + 5 = "15".
		String newText = titles != null && titles.length > progress ? titles[progress] :
				"" + ((int) (progress + minValue));
		label.setText(newText);
	}


	/**
	 * Builds the AlertDialog on the first call only. Each call then moves the bar to the current
	 * value before showing.
	 */
	public void show(Activity activity) {
		if (dialog == null) {
			dialog = builder.create();
		}

		seek.setProgress((int) (value - minValue));

		dialog.show();

		DialogUtils.setDialogButtonColor(activity, dialog);
	}

	public interface SeekBarDialogListener {

		void onValueSelected(int value);

		void onValueChanged(int value);

		void onCancel(int value);
	}

}
