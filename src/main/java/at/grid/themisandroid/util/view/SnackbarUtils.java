/*
 * Static helpers for showing Snackbars. Each is anchored to a view found by id, falling back to
 * the activity's content view when that id is missing. The overloads resolve string resources and
 * anchors, then end in show(View, ...) or showWithAction(Activity, View, ...), which post to the
 * main thread. Action snackbars last LENGTH_EXTRA_LONG. The event check reads the current
 * project's event id and, if none is set, offers to choose one.
 */
package at.grid.themisandroid.util.view;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.view.fragments.ChooseEventFragment;

public class SnackbarUtils {

    /**
     * Custom duration in milliseconds, used for snackbars that carry an action or a required-field
     * message.
     */
    public static final int LENGTH_EXTRA_LONG = 5000;

    public static void featuresDisabled(Activity activity) {
        featuresDisabled(activity, R.id.main_content);
    }

    /**
     * Shows the features-disabled message with an enable action that calls
     * IntentUtils.startInstalledAppDetailsActivity.
     */
    public static void featuresDisabled(Activity activity, int viewId) {
        showWithAction(activity, viewId, R.string.features_disabled, R.string.enable, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtils.startInstalledAppDetailsActivity(activity);
            }
        });
    }

    /**
     * Falls back to android.R.id.content, so a screen without the requested view still gets an
     * anchor.
     */
    public static View getSnackbarView(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null)
            return activity.findViewById(android.R.id.content);
        return v;
    }

    public static boolean isEventSelected() {
        return isEventSelected(getSnackbarView(ProjectController.getInstance().getActivity(), R.id.main_content));
    }

    /**
     * An event id of -1 means no event is chosen. The snackbar then offers to pick one, and false
     * tells the caller to stop.
     */
    public static boolean isEventSelected(View rootView) {
        if (ThemisApplication.getInstance().getProject().getCurrentEventId() == -1) {
            noEventSelected(ProjectController.getInstance().getActivity(), rootView);
            return false;
        }
        return true;
    }

    public static void isRequired(Activity activity, @StringRes int id) {
        isRequired(activity, activity.getString(id));
    }

    /**
     * Shows the required-attribute message followed by the attribute name, in the primary color.
     * Unlike show, it builds and shows the snackbar on the calling thread.
     */
    public static void isRequired(Activity activity, String attribute) {
        Snackbar snackbar = Snackbar.make(
                getSnackbarView(activity, R.id.main_content), activity.getString(R.string.snackbar_attribute_is_required) + " " + attribute, LENGTH_EXTRA_LONG);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        snackbar.show();
    }

    public static void noEventSelected(AppCompatActivity activity) {
        noEventSelected(activity, getSnackbarView(activity, R.id.main_content));
    }

    public static void noEventSelected(final AppCompatActivity activity, View rootView) {
        showWithAction(activity, rootView, activity.getString(R.string.no_event_selected), R.string.event_select,
                (View.OnClickListener) view -> ChooseEventFragment.show(activity));
    }

    public static void show(Activity activity, @StringRes int id) {
        show(activity, activity.getString(id));
    }

    public static void show(Activity activity, @StringRes int id, int duration) {
        show(activity, activity.getString(id), duration);
    }

    public static void show(Activity activity, int viewId, @StringRes int id, int duration) {
        show(activity, viewId, activity.getString(id), duration);
    }

    public static void show(Activity activity, int viewId, String text) {
        show(activity, viewId, text, Snackbar.LENGTH_SHORT);
    }

    public static void show(Activity activity, int viewId, String text, int duration) {
        show(getSnackbarView(activity, viewId), text, duration);
    }

    public static void show(Activity activity, String text) {
        show(activity, text, Snackbar.LENGTH_SHORT);
    }

    public static void show(Activity activity, String text, int duration) {
        show(activity, android.R.id.content, text, duration);
    }

    /**
     * Every plain show overload ends here. runOnMain lets callers on background threads use it.
     */
    public static void show(View rootView, String text, int duration) {
        ThreadUtils.runOnMain(() -> Snackbar.make(rootView, text, duration).show());
    }

    public static void showWithAction(Activity activity, int viewId, @StringRes int text,
                                      @StringRes int action, View.OnClickListener clickListener) {
        showWithAction(activity, viewId, activity.getString(text), action, clickListener);
    }

    public static void showWithAction(Activity activity, int viewId, String text,
                                      @StringRes int action, View.OnClickListener clickListener) {
        showWithAction(activity, getSnackbarView(activity, viewId), text, action, clickListener);
    }

    /**
     * Uses 14sp text with up to three lines, and colors the action in the primary color.
     */
    public static void showWithAction(Activity activity, View rootView, String text,
                                      @StringRes int action, View.OnClickListener clickListener) {
        ThreadUtils.runOnMain(() -> {
            Snackbar snackbar = Snackbar.make(rootView, text, LENGTH_EXTRA_LONG)
                    .setAction(action, clickListener)
                    .setActionTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextSize(14f);
            tv.setMaxLines(3);
            snackbar.show();
        });
    }

    public static void showWithAction(Activity activity, String text,
                                      @StringRes int action, View.OnClickListener clickListener) {
        showWithAction(activity, android.R.id.content, text, action, clickListener);
    }

}
