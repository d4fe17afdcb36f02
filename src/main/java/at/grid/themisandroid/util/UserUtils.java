package at.grid.themisandroid.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;

import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.interfaces.SimpleAction;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The name under which the user works (written into the project as its user), and the password
 * check for projects that require one.
 */
public class UserUtils {

    /**
     * The names entered before, offered for reuse.
     */
    private static final String PREF_USERNAMES = LocalSettings.PREF_USERNAMES;
    /**
     * The name chosen last.
     */
    private static final String PREF_USERNAME = "username";

    /**
     * Without force, a name chosen before is taken again without asking. Otherwise a dialog asks
     * for the name (the known ones are suggested); an empty name or cancelling keeps the current
     * one. The callback (may be null) runs on the main thread once a name is set.
     */
    public static void chooseUsername(Activity activity, SimpleAction callback, boolean force) {
        LocalSettings settings = LocalSettings.getInstance(activity);
        String last = settings.getStringPrefByKey(PREF_USERNAME);

        if (!force && last != null && !last.isEmpty()) {
            ProjectController.getInstance().setUsername(last);
            if (callback != null) {
                ThreadUtils.runOnMain(callback::onPerformed);
            }
            return;
        }

        ThreadUtils.runOnMain(() -> {
            AutoCompleteTextView input = new AutoCompleteTextView(activity);
            input.setSingleLine(true);
            input.setHint(R.string.name);
            input.setThreshold(1);
            input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line,
                    new ArrayList<>(settings.getStringSetPrefByKey(PREF_USERNAMES))));
            String current = ProjectController.getInstance().getUsername();
            input.setText(current != null ? current : last);

            AlertDialog dialog = DialogUtils.createFromView(activity, padded(activity, input), R.string.ok, (d, which) -> {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    Set<String> names = new HashSet<>(settings.getStringSetPrefByKey(PREF_USERNAMES));
                    names.add(name);
                    settings.setStringSetPrefByKey(PREF_USERNAMES, names);
                    settings.setStringPrefByKey(PREF_USERNAME, name);
                    ProjectController.getInstance().setUsername(name);
                }
                if (callback != null) {
                    callback.onPerformed();
                }
            }, R.string.cancel, (d, which) -> {
                // Cancelling during the start keeps the start going with the current name.
                if (callback != null && !force) {
                    callback.onPerformed();
                }
            }, false);
            dialog.setTitle(R.string.change_user);
            dialog.show();
        });
    }

    /**
     * Runs onSuccess at once when the project needs no authentication. Otherwise the password is
     * asked for and checked for the current user: onSuccess when it passes, onFailure when it does
     * not or the dialog is cancelled.
     */
    public static void checkUserAuthentication(Activity activity, SimpleAction onSuccess, SimpleAction onFailure) {
        ProjectController controller = ProjectController.getInstance();
        if (!controller.isAuthenticationRequired()) {
            onSuccess.onPerformed();
            return;
        }

        ThreadUtils.runOnMain(() -> {
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint(R.string.password);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            AlertDialog dialog = DialogUtils.createFromView(activity, padded(activity, input), R.string.ok, (d, which) -> {
                controller.setPassword(input.getText().toString());
                if (controller.authenticateUser()) {
                    onSuccess.onPerformed();
                } else {
                    onFailure.onPerformed();
                }
            }, R.string.cancel, (d, which) -> onFailure.onPerformed(), false);
            dialog.setTitle(R.string.password);
            dialog.show();
        });
    }

    private static FrameLayout padded(Activity activity, EditText input) {
        FrameLayout layout = new FrameLayout(activity);
        int padding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(input);
        return layout;
    }
}
