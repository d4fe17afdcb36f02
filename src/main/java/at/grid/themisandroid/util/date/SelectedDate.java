package at.grid.themisandroid.util.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The date behind a date button: a click opens a date picker, and every change is reported to the
 * listener as formatted text. Only the date survives parcelling; the button, the activity and the
 * listener are set again by the owner.
 */
public class SelectedDate implements Parcelable {

    private final Calendar selectedDate;
    private transient Listener listener;
    private transient Activity activity;

    /**
     * Reports the current date at once, flagged as the initial value.
     */
    public SelectedDate(Listener listener, View button, Activity activity, Calendar calendar) {
        this.listener = listener;
        this.activity = activity;
        this.selectedDate = calendar != null ? calendar : Calendar.getInstance();
        if (button != null) {
            button.setOnClickListener(v -> showDatePicker());
        }
        notifyListener(true);
    }

    protected SelectedDate(Parcel in) {
        selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(in.readLong());
    }

    private void notifyListener(boolean initial) {
        if (listener != null) {
            listener.onDateChanged(DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectedDate.getTime()), initial);
        }
    }

    private void showDatePicker() {
        if (activity == null) {
            return;
        }
        new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            selectedDate.set(year, month, dayOfMonth);
            notifyListener(false);
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    /**
     * Sets the date from code (e.g. a due date derived from a repeat) and reports it as a change.
     */
    public void setDatePickerButton(Date date) {
        if (date != null) {
            selectedDate.setTime(date);
            notifyListener(false);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(selectedDate.getTimeInMillis());
    }

    public static final Creator<SelectedDate> CREATOR = new Creator<SelectedDate>() {
        @Override
        public SelectedDate createFromParcel(Parcel in) {
            return new SelectedDate(in);
        }

        @Override
        public SelectedDate[] newArray(int size) {
            return new SelectedDate[size];
        }
    };

    public interface Listener {
        /**
         * @param text    the date as text
         * @param initial true for the value shown when the button is built, false when the date
         *                was picked or set afterwards
         */
        void onDateChanged(String text, boolean initial);
    }
}
