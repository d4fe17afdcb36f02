/*
 * Hosts a content fragment that implements FullScreenDialogContent, either added to an activity
 * container with a slide animation and a back stack entry, or shown as a regular dialog window.
 * The nested Builder collects options, and newInstance writes them into the arguments Bundle.
 * initBuilderArguments reads them back in show, onCreateDialog and onCreateView, so they survive
 * recreation. The content is added as a child fragment in onActivityCreated and gets a controller
 * in onViewCreated. Toolbar buttons and back presses ask the content first, then fall through to
 * confirm or discard, which notify the optional listeners and dismiss.
 */
package at.grid.themisandroid.view.fragments;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.WindowDecorActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import at.grid.themisandroid.R;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;

/**
* Dialog fragment that shows a FullScreenDialogContent fragment, either full screen or as a dialog.
*/

public class MyFullScreenDialogFragment extends DialogFragment {

    /**
     * Keys of the arguments Bundle. mapBuilderToArguments writes each one, and
     * initBuilderArguments reads it back with the same defaults the Builder constructor sets.
     */
    private static final String BUILDER_TITLE = "BUILDER_TITLE";
    private static final String BUILDER_POSITIVE_BUTTON = "BUILDER_POSITIVE_BUTTON";
    private static final String BUILDER_FULL_SCREEN = "BUILDER_FULL_SCREEN";
    private static final String BUILDER_TRANSPARENT_TOOLBAR = "BUILDER_TRANSPARENT_TOOLBAR";
    private static final String BUILDER_BACK_RESOURCE = "BUILDER_BACK_RESOURCE";
    private static final String BUILDER_CONTAINER_RESOURCE = "BUILDER_CONTAINER_RESOURCE";
    private static final String BUILDER_SHOW_ACTION_BAR = "BUILDER_SHOW_ACTION_BAR";

    /**
     * Working copies of the argument values. initBuilderArguments overwrites them from
     * getArguments, so a setter that changes only the field keeps its value only until the next
     * lifecycle call that reloads arguments; setShowActionBar avoids this by updating the Bundle
     * too.
     */
    private String title;
    private String positiveButton;
    private boolean fullScreen;
    private boolean transparentToolbar;
    private boolean showActionBar;
    @DrawableRes
    private int backResource = R.drawable.ic_close;
    /**
     * View id of the container this fragment is added to when shown full screen.
     */
    private int containerResource = android.R.id.content;

    /**
     * Child fragment placed in R.id.content. It is cast to FullScreenDialogContent wherever it is
     * called, so it must implement that interface.
     */
    private Fragment content;
    /**
     * Confirm menu item created in initToolbar. It stays null when the action bar is not shown,
     * which is why setConfirmButtonEnabled checks it.
     */
    private MenuItem itemConfirmButton;
    private com.franmontiel.fullscreendialog.FullScreenDialogController dialogController;
    @Nullable
    private OnConfirmListener onConfirmListener;
    @Nullable
    private OnDiscardListener onDiscardListener;

    public Fragment getContent() {
        return content;
    }


    /**
     * Full-screen mode was shown through a back stack transaction in show, so it is removed by
     * popping that entry immediately. Dialog mode uses the normal DialogFragment dismissal.
     */
    @Override
    public void dismiss() {
        if (fullScreen) {
            getFragmentManager().popBackStackImmediate();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on first creation. After recreation, the child manager restores the content
        // and onCreate finds it again by id. commitNow adds it synchronously, with R.anim.none as
        // the enter and pop-exit animation.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.none, 0, 0, R.anim.none)
                    .add(R.id.content, content)
                    .commitNow();
        }
    }

    /**
     * Public entry point for a host's back handling. It uses the same discard path as the dialog's
     * back key, and the isAdded check ignores presses once the fragment is no longer attached.
     */
    public void onBackPressed() {
        if (isAdded()) {
            onDiscardButtonClick();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment is built without newInstance, so content starts null and is
        // recovered from the child fragment manager by its container id.
        if (savedInstanceState != null) {
            content =  getChildFragmentManager().findFragmentById(R.id.content);
        }
        // Controller handed to the content. It lets the content confirm with a result, discard, or
        // enable and disable the confirm item.
        dialogController = new FullScreenDialogController() {
            @Override
            public void confirm(@Nullable Bundle result) {
                MyFullScreenDialogFragment.this.confirm(result);
            }

            @Override
            public void discard() {
                MyFullScreenDialogFragment.this.discard();
            }

            @Override
            public void setConfirmButtonEnabled(boolean isEnabled) {
                if (itemConfirmButton != null) {
                    itemConfirmButton.setEnabled(isEnabled);
                }
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loads fullScreen before deciding whether to drop the window title.
        initBuilderArguments();

        // Back on the dialog window goes through the discard flow, so the content can intercept it
        // instead of the dialog just cancelling.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                MyFullScreenDialogFragment.this.onDiscardButtonClick();
            }
        };

        if (fullScreen) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Options are reloaded here because, after recreation, this runs without show having been
        // called.
        initBuilderArguments();

        if (!showActionBar) {
            // The activity's action bar is hidden while this view exists and shown again in
            // onDestroyView. The hide is animated only on first creation, not after recreation.
            hideActivityActionBar(savedInstanceState == null);
        }

        // The layout supplies the appbar, toolbar and content views used below and the
        // R.id.content container the child transaction targets.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.full_screen_dialog, container, false);

        if (showActionBar) {
            initToolbar(contentView);
        } else{
            // Hide the dialog's app bar
            View appBarLayout = contentView.findViewById(R.id.appbar);
            appBarLayout.setVisibility(View.GONE);
        }

        // In full-screen mode the theme's window background is applied to the root view, because
        // the fragment sits in an activity container rather than a window.
        if (fullScreen) {
            setThemeBackground(contentView);
        }

        // Focusing the root view lets it receive key events while shown.
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();


        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Reverses the hide done in onCreateView when the action bar was not shown.
        if (!showActionBar) {
            showActivityActionBar();
        }
    }

    /**
     * Gives the content its controller each time the view is created. The cast throws
     * ClassCastException if the content does not implement FullScreenDialogContent.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((FullScreenDialogContent) getContent()).onDialogCreated(dialogController);
    }

    public void setBackResource(@DrawableRes int backResource) {
        this.backResource = backResource;
    }

    public void setContainerResource(int containerResource) {
        this.containerResource = containerResource;
    }

    public void setOnConfirmListener(@Nullable OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void setOnDiscardListener(@Nullable OnDiscardListener onDiscardListener) {
        this.onDiscardListener = onDiscardListener;
    }

    /**
     * Also writes the value into any existing arguments, because initBuilderArguments would
     * otherwise reset the field from the Bundle on the next lifecycle call.
     */
    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putBoolean(BUILDER_SHOW_ACTION_BAR, showActionBar);
        }
    }

    /**
     * In full-screen mode it adds this fragment to containerResource with slide-in and
     * slide-out-on-pop animations and a back stack entry, which dismiss later pops. Otherwise it
     * shows as a dialog. Either way it returns the commit id.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        initBuilderArguments();

        if (fullScreen) {
            transaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
            transaction.add(containerResource, this, tag).addToBackStack(null);
            return transaction.commit();
        } else {
            return super.show(transaction, tag);
        }
    }

    /**
     * Sends the manager overload through the transaction overload so both modes apply. The
     * transaction is committed inside that call.
     */
    @SuppressLint("CommitTransaction")
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        show(transaction, tag);
    }

    /**
     * The listener runs before dismiss, so it is called while the fragment is still attached. The
     * result is null when the content did not handle the click itself.
     */
    private void confirm(Bundle result) {
        if (onConfirmListener != null) {
            onConfirmListener.onConfirm(result);
        }

        dismiss();
    }

    private void discard() {
        if (onDiscardListener != null) {
            onDiscardListener.onDiscard();
        }

        dismiss();
    }

    /**
     * Among support action bars, only a WindowDecorActionBar is hidden; other support action bar
     * types are left as they are. For a non-AppCompat activity, the framework action bar is hidden
     * instead.
     */
    @SuppressLint("RestrictedApi")
    private void hideActivityActionBar(boolean animate) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                if (supportActionBar instanceof WindowDecorActionBar) {
                    supportActionBar.setShowHideAnimationEnabled(animate);
                    supportActionBar.hide();
                }
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Requires arguments, which newInstance always sets. Each getter falls back to the Builder's
     * default when its key is missing.
     */
    private void initBuilderArguments() {
        Bundle arguments = getArguments();
        title = arguments.getString(BUILDER_TITLE);
        positiveButton = arguments.getString(BUILDER_POSITIVE_BUTTON);
        fullScreen = arguments.getBoolean(BUILDER_FULL_SCREEN, true);
        transparentToolbar = arguments.getBoolean(BUILDER_TRANSPARENT_TOOLBAR, false);
        backResource = arguments.getInt(BUILDER_BACK_RESOURCE, R.drawable.ic_close);
        containerResource = arguments.getInt(BUILDER_CONTAINER_RESOURCE, android.R.id.content);
        showActionBar = arguments.getBoolean(BUILDER_SHOW_ACTION_BAR, false);
    }

    private void initToolbar(View contentView) {
        AppBarLayout appBarLayout = (AppBarLayout) contentView.findViewById(R.id.appbar);
        // A single state with an empty state set matches every state, so the app bar's elevation
        // stays at 0.1 whatever state it is in.
        if (appBarLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBarLayout, "elevation", 0.1f));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }

        Toolbar toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);

        // An opaque toolbar gets the primary color, and the content gets ScrollingViewBehavior so
        // the coordinator lays it out below the app bar. A transparent toolbar leaves the content
        // drawn beneath it.
        if (!transparentToolbar) {
            toolbar.setBackgroundResource(R.color.colorPrimary);
            View content = contentView.findViewById(R.id.content);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) content.getLayoutParams();
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            content.requestLayout();
        }

        // A value of -1 skips the icon, but the navigation click listener below is still attached.
        if (backResource != -1) {
            Drawable backDrawable = ContextCompat.getDrawable(getContext(), backResource);
            tintToolbarHomeButton(toolbar, backDrawable);
            toolbar.setNavigationIcon(backDrawable);
        }
        toolbar.setNavigationOnClickListener(v -> onDiscardButtonClick());

        toolbar.setTitle(title);

        // Menu.FIRST is the id the click listener checks before delegating to
        // onConfirmButtonClick.
        itemConfirmButton = toolbar.getMenu().add(0, Menu.FIRST, 0, positiveButton);
        itemConfirmButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemConfirmButton.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == Menu.FIRST) {
                onConfirmButtonClick();
                return true;
            }
            return false;
        });
    }

    private static Bundle mapBuilderToArguments(Builder builder) {
        Bundle args = new Bundle();
        args.putString(BUILDER_TITLE, builder.title);
        args.putString(BUILDER_POSITIVE_BUTTON, builder.confirmButton);
        args.putBoolean(BUILDER_FULL_SCREEN, builder.fullScreen);
        args.putBoolean(BUILDER_TRANSPARENT_TOOLBAR, builder.transparentToolbar);
        args.putInt(BUILDER_BACK_RESOURCE, builder.backResource);
        args.putInt(BUILDER_CONTAINER_RESOURCE, builder.containerResource);
        args.putBoolean(BUILDER_SHOW_ACTION_BAR, builder.showActionBar);
        return args;
    }

    /**
     * An explicit content instance takes precedence over contentClass. The setters repeat values
     * already in the arguments so the fields are usable before initBuilderArguments runs. The
     * listeners are kept only in fields, not in the Bundle.
     */
    private static MyFullScreenDialogFragment newInstance(Builder builder) {
        MyFullScreenDialogFragment fragment = new MyFullScreenDialogFragment();
        fragment.setArguments(mapBuilderToArguments(builder));
        Fragment content = builder.content != null ? builder.content :
                Fragment.instantiate(builder.context, builder.contentClass.getName(), builder.contentArguments);
        fragment.setContent(content);
        fragment.setShowActionBar(builder.showActionBar);
        fragment.setOnConfirmListener(builder.onConfirmListener);
        fragment.setOnDiscardListener(builder.onDiscardListener);
        fragment.setBackResource(builder.backResource);
        fragment.setContainerResource(builder.containerResource);
        return fragment;
    }

    /**
     * The content returns true when it handles confirmation itself through the controller. False
     * means the dialog confirms immediately with a null result.
     */
    private void onConfirmButtonClick() {
        boolean result = ((FullScreenDialogContent) content).onConfirmClick(dialogController);

        if (!result) {
            dialogController.confirm(null);
        }
    }

    /**
     * Same contract as confirm: true means the content handles discarding itself, and false
     * discards at once.
     */
    private void onDiscardButtonClick() {
        boolean result = ((FullScreenDialogContent) content).onDiscardClick(dialogController);

        if (!result) {
            dialogController.discard();
        }
    }

    private void setContent(Fragment fragment) {
        content = fragment;
    }

    /**
     * A color-typed attribute is applied directly from its data. Otherwise its resource id is
     * loaded as a drawable, and if that resource is not found the view keeps its existing
     * background.
     */
    private void setThemeBackground(View v) {
        TypedValue attr = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, attr, true);
        if (attr.type >= TypedValue.TYPE_FIRST_COLOR_INT && attr.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            v.setBackgroundColor(attr.data);
        } else {
            try {
                Drawable background = ResourcesCompat.getDrawable(getActivity().getResources(), attr.resourceId, getActivity().getTheme());
                ViewCompat.setBackground(v, background);
            } catch (Resources.NotFoundException e) { }
        }
    }

    @SuppressLint("RestrictedApi")
    private void showActivityActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                if (supportActionBar instanceof WindowDecorActionBar) {
                    supportActionBar.setShowHideAnimationEnabled(true);
                    supportActionBar.show();
                }
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Tints the wrapped back drawable with the color resolved from the toolbar's context, with -1
     * as the fallback.
     */
    private void tintToolbarHomeButton(Toolbar toolbar, Drawable backDrawable) {
        //Resolve color attribute
        int colorAttr;
        colorAttr = R.color.white;
        TypedArray ta = toolbar.getContext().obtainStyledAttributes(new int[] {colorAttr});
        int color = ta.getColor(0, -1);
        ta.recycle();

        DrawableCompat.setTint(DrawableCompat.wrap(backDrawable), color);
    }

    public interface OnConfirmListener {
        void onConfirm(@Nullable  Bundle result);
    }

    public interface OnDiscardListener {
        void onDiscard();
    }

    /**
     * Collects options for newInstance. The constructor sets the same defaults that
     * initBuilderArguments uses, and the Context is used to resolve string resources and to
     * instantiate the content class.
     */
    public static class Builder {

        private Context context;
        private boolean fullScreen;
        private boolean transparentToolbar;
        private boolean showActionBar;
        @DrawableRes
        private int backResource;
        private int containerResource;

        private String title;
        private String confirmButton;
        private Fragment content;
        private Class<? extends Fragment> contentClass;
        private Bundle contentArguments;

        private OnConfirmListener onConfirmListener;
        private OnDiscardListener onDiscardListener;

        public Builder(@NonNull Context context) {
            this.context = context;
            fullScreen = true;
            transparentToolbar = false;
            showActionBar = false;
            backResource = R.drawable.ic_close;
            containerResource = android.R.id.content;
        }

        public MyFullScreenDialogFragment build() {
            return MyFullScreenDialogFragment.newInstance(this);
        }

        public Builder setBackResource(@DrawableRes int backResource) {
            this.backResource = backResource;
            return this;
        }

        /**
         * The string is resolved immediately against the Builder's context.
         */
        public Builder setConfirmButton(@StringRes int resId) {
            return setConfirmButton(context.getString(resId));
        }

        public Builder setConfirmButton(@NonNull String confirmButton) {
            this.confirmButton = confirmButton;
            return this;
        }

        public Builder setContainerResource(int containerResource) {
            this.containerResource = containerResource;
            return this;
        }

        public Builder setContent(Fragment content) {
            this.content = content;
            return this;
        }

        /**
         * The check runs when this is called, so a class lacking FullScreenDialogContent fails
         * here rather than at the first cast. The class is instantiated in build with args.
         */
        public Builder setContent(Class<? extends Fragment > contentClass, @Nullable Bundle args) {
            if (!FullScreenDialogContent.class.isAssignableFrom(contentClass)) {
                throw new IllegalArgumentException("The setContent Fragment must implement FullScreenDialogContent interface");
            }

            this.contentClass = contentClass;
            this.contentArguments = args;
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

        public Builder setTitle(@StringRes int resId) {
            this.title = context.getString(resId);
            return  this;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return  this;
        }

        public Builder setTransparentToolbar(boolean transparent) {
            this.transparentToolbar = transparent;
            return this;
        }
    }

}
