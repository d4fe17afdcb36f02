/*
 * Wraps an item-selected listener so that it only receives selections that follow a touch on the
 * spinner, and drops selections that have no preceding touch.
 */
package at.grid.themisandroid.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class SpinnerInteractionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

    private boolean userSelect = false;
    private AdapterView.OnItemSelectedListener listener;

    public SpinnerInteractionListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // only forward selections that follow a touch by the user
        if (userSelect) {
            // Reset so that a later selection without a new touch is not forwarded.
            userSelect = false;
            if (listener != null) {
                listener.onItemSelected(adapterView, view, i, l);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        userSelect = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        userSelect = true;
        return false;
    }
}
