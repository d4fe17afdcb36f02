/*
 * Stand-in for FullScreenDialog's content interface (FullScreenDialog is not served by the
 * registry). The app's own hosts (DialogFragment, MyFullScreenDialogFragment) call it.
 */
package com.franmontiel.fullscreendialog;

public interface FullScreenDialogContent {

    /** The host is shown; the controller confirms or discards it. */
    void onDialogCreated(FullScreenDialogController dialogController);

    /** True when the content handled the confirm button itself. */
    boolean onConfirmClick(FullScreenDialogController dialogController);

    /** True when the content handled the discard (close) button itself. */
    boolean onDiscardClick(FullScreenDialogController dialogController);
}
