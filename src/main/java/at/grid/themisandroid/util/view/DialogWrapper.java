/*
 * Holds an optional dialog for later dismissal; dismiss does nothing until setDialog has supplied
 * one.
 */
package at.grid.themisandroid.util.view;

import android.support.v7.app.AlertDialog;

public class DialogWrapper {
    private AlertDialog dialog;

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
