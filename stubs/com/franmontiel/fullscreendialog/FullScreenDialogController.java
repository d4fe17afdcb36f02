/*
 * Stand-in for FullScreenDialog's controller interface (FullScreenDialog is not served by the
 * registry). The app's own hosts (DialogFragment, MyFullScreenDialogFragment) implement it.
 */
package com.franmontiel.fullscreendialog;

import android.os.Bundle;

public interface FullScreenDialogController {

    void setConfirmButtonEnabled(boolean enabled);

    /** Closes the dialog and hands the result to its confirm listener. */
    void confirm(Bundle result);

    /** Closes the dialog without a result. */
    void discard();
}
