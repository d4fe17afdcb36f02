/*
 * Hosts a content fragment that implements FullScreenDialogContent, either as a full-screen
 * fragment slid over the activity's content view or as an ordinary dialog, depending on the
 * fullScreen flag. Builder collects the settings. newInstance writes the title, confirm text and
 * the two layout flags into the arguments bundle, and keeps the content fragment and listeners in
 * fields. show() reads the flags back to choose the transaction. onCreate builds the controller
 * that routes the content's confirm and discard calls to the listeners and dismiss().
 * onViewCreated hands that controller to the content, and onActivityCreated adds the content to
 * the layout.
 */
package at.grid.themisandroid.view.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.R;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;

public class DialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Argument keys. These four values survive recreation in the arguments bundle, unlike the
     * fields set directly in newInstance.
     */
    private static final String BUILDER_TITLE = "BUILDER_TITLE";
    private static final String BUILDER_POSITIVE_BUTTON = "BUILDER_POSITIVE_BUTTON";
    private static final String BUILDER_FULL_SCREEN = "BUILDER_FULL_SCREEN";
    private static final String BUILDER_TRANSPARENT_TOOLBAR = "BUILDER_TRANSPARENT_TOOLBAR";
    /**
     * Created in onCreate; the content calls confirm or discard on it to close the dialog.
     */
    private FullScreenDialogController dialogController;
    private MenuItem itemConfirmButton;
    private Fragment content;
    private OnConfirmListener onConfirmListener;
    private OnDiscardListener onDiscardListener;
    private String title;
    private String positiveButton;
    /**
     * Read from the arguments by initBuilderArguments; it decides both how show() adds this
     * fragment and how dismiss() removes it.
     */
    private boolean fullScreen;
    private boolean transparentToolbar;
    private boolean showActionBar;


    public DialogFragment() {}

    /**
     * A ready content instance from the builder takes precedence; otherwise the content class is
     * instantiated with its arguments.
     */
    private static DialogFragment newInstance(Builder builder) {
        DialogFragment fullScreenDialog = new DialogFragment();
        fullScreenDialog.setArguments(mapBuilderToArguments(builder));
        fullScreenDialog.setContent(builder.content != null ?
                builder.content :
                Fragment.instantiate(builder.context, builder.contentClass.getName(), builder.contentArguments));
        fullScreenDialog.setShowActionBar(builder.showActionBar);

        fullScreenDialog.setOnConfirmListener(builder.onConfirmListener);
        fullScreenDialog.setOnDiscardListener(builder.onDiscardListener);

        return fullScreenDialog;
    }

    private static Bundle mapBuilderToArguments(Builder builder) {
        Bundle args = new Bundle();
        args.putString(BUILDER_TITLE, builder.title);
        args.putString(BUILDER_POSITIVE_BUTTON, builder.confirmButton);
        args.putBoolean(BUILDER_FULL_SCREEN, builder.fullScreen);
        args.putBoolean(BUILDER_TRANSPARENT_TOOLBAR, builder.transparentToolbar);
        return args;
    }

    private void initBuilderArguments() {
        Bundle args = getArguments();
        title = args.getString(BUILDER_TITLE);
        positiveButton = args.getString(BUILDER_POSITIVE_BUTTON);
        // A missing key defaults to full screen, matching the Builder default.
        fullScreen = args.getBoolean(BUILDER_FULL_SCREEN, true);
        transparentToolbar = args.getBoolean(BUILDER_TRANSPARENT_TOOLBAR, false);
    }

    private void setContent(Fragment content) {
        this.content = content;
    }

    public Fragment getContent() {
        return content;
    }

    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
    }

    public void setOnConfirmListener(@Nullable OnConfirmListener l) {
        onConfirmListener = l;
    }

    public void setOnDiscardListener(@Nullable OnDiscardListener l) {
        onDiscardListener = l;
    }

    /**
     * The content decides first: returning true means it handled the click, and the dialog stays
     * open unless the content closes it. Returning false confirms with no result bundle.
     */
    private void onConfirmButtonClick() {
        boolean handled = ((FullScreenDialogContent) getContent()).onConfirmClick(dialogController);
        if (!handled) {
            dialogController.confirm(null);
        }
    }

    /**
     * Same contract for discard; both back-press paths go through here.
     */
    private void onDiscardButtonClick() {
        boolean handled = ((FullScreenDialogContent) getContent()).onDiscardClick(dialogController);
        if (!handled) {
            dialogController.discard();
        }
    }

    /**
     * The listener runs before dismissal and receives the bundle the content passed to the
     * controller.
     */
    private void confirm(Bundle args) {
        if (onConfirmListener != null) {
            onConfirmListener.onConfirm(args);
        }

        dismiss();
    }

    private void discard() {
        if (onDiscardListener != null) {
            onDiscardListener.onDiscard();
        }

        dismiss();
    }


    @Override
    public void dismiss() {
        // Must mirror show(). A full-screen instance was added with addToBackStack, so popping the
        // back stack removes it and plays slide_out_bottom; a dialog instance uses the standard
        // dismiss.
        if(fullScreen) {
            //pops the backstack
            getFragmentManager().popBackStackImmediate();
        } else
            super.dismiss();
    }

    /* Fragment */

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Arguments are read here because show can run before onCreate, and fullScreen decides
        // which path is taken.
        initBuilderArguments();

        if(fullScreen) {
            // The enter animation slides in from the bottom; the pop-exit animation slides out and
            // plays when dismiss() pops the back stack.
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    0,
                    0,
                    R.anim.slide_out_bottom);
            return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commit();
        } else
            return super.show(transaction, tag);
    }

    @SuppressLint("CommitTransaction")
    @Override
    public void show(FragmentManager manager, String tag) {
        // Routing through the transaction overload makes both show variants take the same
        // full-screen or dialog path.
        show(manager.beginTransaction(), tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child fragment manager restores the content, and onCreate finds it
        // again. Adding it only on first creation avoids a second copy, and commitNow attaches it
        // synchronously.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.none, 0, 0, R.anim.none)
                    .add(R.id.content, getContent())
                    .commitNow();
        }
    }

    /**
     * Not a Fragment override, so it runs only when called from outside; the isAdded check ignores
     * calls after removal.
     */
    public void onBackPressed() {
        if(isAdded())
            onDiscardButtonClick();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The content field set by newInstance is gone on recreation, so the content is looked up
        // by its container id.
        if(savedInstanceState != null) {
            content = getChildFragmentManager().findFragmentById(R.id.content);
        }

        // Bridges the content's confirm and discard calls to this fragment's private confirm and
        // discard, which notify the listener and then dismiss.
        dialogController = new FullScreenDialogController() {
            @Override
            public void setConfirmButtonEnabled(boolean enabled) {
                if (itemConfirmButton != null) {
                    itemConfirmButton.setEnabled(enabled);
                }
            }

            @Override
            public void confirm(@Nullable Bundle returnBundle) {
                DialogFragment.this.confirm(returnBundle);
            }

            @Override
            public void discard() {
                DialogFragment.this.discard();
            }

        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initBuilderArguments();

        // In dialog mode, back goes through the content's onDiscardClick instead of simply
        // cancelling the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onDiscardButtonClick();
            }
        };

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The flags are read again from the arguments, since a recreated instance has only the
        // bundle.
        initBuilderArguments();

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_fragment, container, false);
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        return root;
    }

    /**
     * Runs before onActivityCreated adds the content, so the content receives the controller
     * before its own view is created.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((FullScreenDialogContent) getContent()).onDialogCreated(dialogController);
    }


    public interface OnConfirmListener {
        void onConfirm(@Nullable Bundle returnBundle);
    }

    public interface OnDiscardListener {
        void onDiscard();
    }

    /**
     * Defaults to full screen, an opaque toolbar and no action bar. build() passes the builder to
     * newInstance, which copies its settings. Content must be supplied through one of the
     * setContent overloads.
     */
    public static class Builder {
        private Context context;
        private Fragment content;
        private OnConfirmListener onConfirmListener;
        private OnDiscardListener onDiscardListener;
        private Class<? extends Fragment> contentClass;
        private Bundle contentArguments;
        private String title;
        private String confirmButton;
        private boolean fullScreen;
        private boolean transparentToolbar;
        private boolean showActionBar;

        public Builder(@NonNull Context context) {
            this.context = context;
            this.fullScreen = true;
            this.transparentToolbar = false;
            this.showActionBar = false;
        }

        public DialogFragment build() {
            return DialogFragment.newInstance(this);
        }

        /**
         * The string resource is resolved immediately with the builder's context.
         */
        public Builder setConfirmButton(@StringRes int title) {
            return setConfirmButton(context.getString(title));
        }

        public Builder setConfirmButton(@NonNull String title) {
            this.confirmButton = title;
            return this;
        }

        public Builder setContent(Fragment content) {
            this.content = content;
            return this;
        }

        /**
         * The class form is checked here. The instance form is not, but onViewCreated and the
         * button handlers cast the content to FullScreenDialogContent.
         */
        public Builder setContent(Class<? extends Fragment> contentClass,
                @Nullable Bundle arguments) {
            if (!FullScreenDialogContent.class.isAssignableFrom(contentClass)) {
                throw new IllegalArgumentException(
                        "The setContent Fragment must implement FullScreenDialogContent interface");
            }

            this.contentClass = contentClass;
            this.contentArguments = arguments;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public Builder setOnConfirmListener(@Nullable OnConfirmListener onConfirmListener) {
            this.onConfirmListener = onConfirmListener;
            return this;
        }

        public Builder setOnDiscardListener(@Nullable OnDiscardListener onDiscardListener) {
            this.onDiscardListener = onDiscardListener;
            return this;
        }

        public Builder setShowActionBar(boolean showActionBar) {
            this.showActionBar = showActionBar;
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            return setTitle(context.getString(title));
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setTransparentToolbar(boolean transparentToolbar) {
            this.transparentToolbar = transparentToolbar;
            return this;
        }

    }
}
