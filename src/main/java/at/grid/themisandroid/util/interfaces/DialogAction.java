package at.grid.themisandroid.util.interfaces;

import android.support.v7.app.AlertDialog;

/**
 * This interface is for communication of the dialog we open from our app and are controlled by this
 * app
 */
public interface DialogAction {

    /**
     * This function is used set the dialog into the handler in order to work with it outside the
     * class
     *
     * @param dialog Dialog
     */
    void setDialog(AlertDialog dialog);

    /**
     * This function is used to dismiss/close the dialog from a call from within our app
     */
    void dismiss();

}
