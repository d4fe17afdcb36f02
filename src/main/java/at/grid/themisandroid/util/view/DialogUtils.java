/*
 * Builds the app's AlertDialogs: confirm dialogs from a layout or view, info, input, two- and
 * three-action dialogs, item choosers and listing dialogs read from asset folders. Overloads pass
 * their calls down to a few full-argument builders, filling in defaults such as OK/Cancel texts,
 * the cancelable flag and null listeners. In the layout, view and info builders a button text ID
 * of -1 leaves that button out. Builders return the dialog without showing it, while the license,
 * what's-new, listing and about helpers show theirs at once. The colour and loading-text helpers
 * work on a dialog that already exists.
 */
package at.grid.themisandroid.util.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grid.themisandroid.BuildConfig;
import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.SortingUtils;
import at.grid.themisandroid.util.interfaces.ClickAction;
import at.grid.themisandroid.util.system.KeyboardUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.adapters.CmsListAdapter;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DialogUtils {
    /**
     * Full builder behind the layout-based overloads. When a positive text is given,
     * onPositiveButton must be non-null, because the wrapper calls it right after passing the
     * activity's content view to KeyboardUtils.hideKeyboard. The negative listener may be null,
     * and the button then only closes the dialog.
     */
    public static AlertDialog createFromLayout(Activity activity, @LayoutRes int layoutResID,
                                               @StringRes int positiveButtonTextResID,
                                               DialogInterface.OnClickListener onPositiveButton,
                                               @StringRes int negativeButtonTextResID,
                                               DialogInterface.OnClickListener onNegativeButton, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(layoutResID).setCancelable(cancelable);
        if (positiveButtonTextResID != -1) {
            builder = builder.setPositiveButton(positiveButtonTextResID, (dialog, which) -> {
                KeyboardUtils.hideKeyboard(activity.findViewById(android.R.id.content), activity);
                onPositiveButton.onClick(dialog, which);
            });
        }

        if (negativeButtonTextResID != -1) {
            builder = builder.setNegativeButton(negativeButtonTextResID, onNegativeButton);
        }

        // The cancel listener runs only when the dialog is cancelled, and then calls
        // onNegativeButton with which = -1. The keyboard is hidden on every dismissal.
        if (cancelable) {
            builder = builder.setOnCancelListener((d) -> {
                if (onNegativeButton != null) {
                    onNegativeButton.onClick(d, -1);
                }
            }).setOnDismissListener((d) -> KeyboardUtils.hideKeyboardNew(activity));
        }

        return builder.create();
    }

    /**
     * Goes through the next overload with no negative action, so Cancel, back and outside taps
     * only close the dialog.
     */
    public static AlertDialog createFromLayout(Activity activity, @LayoutRes int layoutResID,
                                               DialogInterface.OnClickListener onPositiveButton) {
        return createFromLayout(activity, layoutResID, onPositiveButton, null);
    }

    /**
     * Fills in OK and Cancel as button texts and makes the dialog cancelable, so onNegativeButton
     * also runs, with which = -1, when the user cancels.
     */
    public static AlertDialog createFromLayout(Activity activity, @LayoutRes int layoutResID,
                                               DialogInterface.OnClickListener onPositiveButton,
                                               DialogInterface.OnClickListener onNegativeButton) {
        return createFromLayout(activity, layoutResID, R.string.ok, onPositiveButton,
                R.string.cancel, onNegativeButton, true);
    }

    /**
     * Same button and cancel handling as the layout builder, but for a view the caller has already
     * built, and without any KeyboardUtils calls on the positive button or on dismissal. A null
     * positive listener is allowed here.
     */
    public static AlertDialog createFromView(Activity activity, View dialogView,
                                             @StringRes int positiveButtonTextResID,
                                             DialogInterface.OnClickListener onPositiveButton,
                                             @StringRes int negativeButtonTextResID,
                                             DialogInterface.OnClickListener onNegativeButton,
                                             boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(cancelable);
        if (positiveButtonTextResID != -1) {
            builder = builder.setPositiveButton(positiveButtonTextResID, onPositiveButton);
        }

        if (negativeButtonTextResID != -1) {
            builder = builder.setNegativeButton(negativeButtonTextResID, onNegativeButton);
        }

        if (cancelable) {
            builder = builder.setOnCancelListener(d -> {
                if (onNegativeButton != null) {
                    onNegativeButton.onClick(d, -1);
                }
            });
        }

        return builder.create();
    }

    /**
     * The Close button has no listener, so it only dismisses the dialog.
     */
    public static AlertDialog createInfoDialog(Activity activity, @StringRes int titleResID, @StringRes int messageResID) {
        return new AlertDialog.Builder(activity).setTitle(titleResID).setMessage(messageResID).setNegativeButton(R
                .string.close, null).create();
    }

    public static AlertDialog createInfoDialog(Activity activity, String title, String message) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton(R.string.close,
                null).create();
    }

    public static AlertDialog createInfoDialog(Activity activity, String title, String message,
                                               @StringRes int positiveButtonTextResID,
                                               DialogInterface.OnClickListener onPositiveButton) {
        return createInfoDialog(activity, title, message, positiveButtonTextResID, onPositiveButton, -1, null);
    }

    public static AlertDialog createInfoDialog(Activity activity, String title, String message,
                                               @StringRes int positiveButtonTextResID,
                                               DialogInterface.OnClickListener onPositiveButton,
                                               @StringRes int neutralButtonTextResID,
                                               DialogInterface.OnClickListener onNeutralButton) {
        // Close is always added. Each optional button is added only when its text ID is not -1 and
        // its listener is non-null, so passing either -1 or null leaves the button out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.close, null);
        if (positiveButtonTextResID != -1 && onPositiveButton != null) {
            builder = builder.setPositiveButton(positiveButtonTextResID, onPositiveButton);
        }

        if (neutralButtonTextResID != -1 && onNeutralButton != null) {
            builder = builder.setNeutralButton(neutralButtonTextResID, onNeutralButton);
        }

        return builder.create();
    }

    /**
     * Defaults to a cancelable dialog with no negative action.
     */
    public static AlertDialog createInputDialog(Activity activity, String title, String hint, String defaultValue,
                                                int inputType, DialogInterface.OnClickListener onPositiveButton) {
        return createInputDialog(activity, title, hint, defaultValue, inputType, onPositiveButton, true);
    }

    public static AlertDialog createInputDialog(Activity activity, String title, String hint, String defaultValue,
                                                int inputType, DialogInterface.OnClickListener onPositiveButton,
                                                boolean cancelable) {
        return createInputDialog(activity, title, hint, defaultValue, inputType, onPositiveButton, cancelable, null);
    }

    /**
     * The text field gets a limit of 12 passed as maxLength to LayoutUtils.createTextInputLayout,
     * with defaultValue, hint and inputType. The buttons are Save and Cancel.
     */
    public static AlertDialog createInputDialog(Activity activity, String title, String hint, String defaultValue,
                                                int inputType, DialogInterface.OnClickListener onPositiveButton,
                                                boolean cancelable, DialogInterface.OnClickListener onNegativeButton) {
        int maxLength = 12;
        TextInputLayout textInputLayout = LayoutUtils.createTextInputLayout(activity, defaultValue, hint, inputType,
                maxLength);
        // getDimension gives pixels as a float, and the cast drops the fraction. The same margin
        // pads the left, top and right sides, with no bottom padding.
        int horizontalPadding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        textInputLayout.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, 0);
        return new AlertDialog.Builder(activity).setTitle(title).setView(textInputLayout)
                .setPositiveButton(R.string.save, onPositiveButton)
                .setNegativeButton(R.string.cancel, onNegativeButton).setCancelable(cancelable).create();
    }

    /**
     * Builds one item per entry of Settings.getLanguages(). The key becomes the first line, the
     * second line is empty, and the value picks the icon: "de" gets ic_lang_de and any other value
     * ic_lang_en.
     */
    public static AlertDialog createLanguageChooser(Activity activity) {
        List<TwoLineIconItem> languageChooserItems = new ArrayList<>();
        for (Map.Entry<String, String> mapEntry : Settings.getLanguages().entrySet()) {

            int icon = R.drawable.ic_lang_en;
            if (mapEntry.getValue().equals("de")) {
                icon = R.drawable.ic_lang_de;
            }
            languageChooserItems.add(new TwoLineIconItem(-1L, mapEntry.getKey(), "", icon));
        }

        LocalSettings localSettings = LocalSettings.getInstance(activity);
        // which is the tapped row's position, so it indexes languageChooserItems in the order the
        // items were added. The stored preference is the map key, the same text
        // createWhatsNewDialog compares with "Deutsch". Nothing is saved or applied when the
        // choice equals the current preference.
        return createTwoLineIconItemChooser(activity, languageChooserItems, R.string.choose_language, (dialog, which) -> {
            String selectedLanguage = languageChooserItems.get(which).getFirstLine();
            if (!TextUtils.equals(selectedLanguage, localSettings.getPrefLanguage())) {
                localSettings.setPrefLanguage("language", selectedLanguage);
                Settings.setAndroidLanguage(activity, selectedLanguage);
            }
        });
    }

    public static void createLicenseDialog(Activity activity) {
        createListingDialogFromAssetFolder(activity, "license", null, R.string.license_information, false, false);
    }

    /**
     * Builds one listing per asset file in folder whose name contains filterContains, or for every
     * file when filterContains is null. The listings appear under the titleResID header in a
     * cancelable dialog that has only a Close button. splitByEntryCount is passed through to
     * LayoutUtils.createListing.
     */
    public static void createListingDialogFromAssetFolder(Activity activity, String folder, String filterContains,
                                                          @StringRes int titleResID, boolean splitByEntryCount,
                                                          boolean reverseSorting) {
        View listingDialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_listing, null);
        TextView header = (TextView) listingDialogView.findViewById(R.id.header);
        header.setText(titleResID);
        LinearLayout container = (LinearLayout) listingDialogView.findViewById(R.id.container);
        try {
            AssetManager assetManager = activity.getApplicationContext().getAssets();
            String[] fileList = assetManager.list(folder);
            // Listings are keyed by their header line, so their order follows
            // SortingUtils.stringComparator(reverseSorting) and not the asset list order. A later
            // file with the same header replaces the earlier one.
            Map<String, LinearLayout> fileListings = new TreeMap<>(SortingUtils.stringComparator(reverseSorting));
            for (String fileName : fileList) {
                if (filterContains == null || fileName.contains(filterContains)) {
                    InputStream inputStream;
                    // A file that cannot be opened is skipped without logging, and the other files
                    // are still read.
                    try {
                        inputStream = assetManager.open(folder + "/" + fileName);
                    } catch (Exception e) {
                        inputStream = null;
                    }

                    if (inputStream != null) {
                        // the first line of each file is its header, the remaining lines are the entries
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                            String line;
                            String header_line = br.readLine();
                            List<String> lines = new ArrayList<>();
                            while ((line = br.readLine()) != null) {
                                lines.add(line);
                            }

                            fileListings.put(header_line, LayoutUtils.createListing(activity, header_line, lines,
                                    splitByEntryCount));
                        }
                    }
                }
            }

            // Views are attached only after every file has been read. An exception in any file
            // therefore leaves the container empty. It is logged below, and the dialog is still
            // shown with just its header.
            for (LinearLayout fileListing : fileListings.values()) {
                container.addView(fileListing);
            }
        } catch (Exception e) {
            LogUtils.addToLog(DialogUtils.class.getName(), null, e);
        }
        createFromView(activity, listingDialogView, -1, null, R.string.close, null, true).show();
    }

    public static AlertDialog createLoadingDialog(Activity activity) {
        // The key listener consumes the release of the back key when it is not cancelled. Together
        // with setCancelable(false), neither back nor an outside tap closes the dialog, so the
        // caller has to dismiss it.
        return new AlertDialog.Builder(activity).setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event
                .isCanceled()).setView(R.layout.loading_dialog).setCancelable(false).create();
    }

    /**
     * The listeners come in the order negative, positive, neutral, while the text IDs come
     * positive, negative, neutral. There is no -1 check, so all three buttons are always set.
     */
    public static AlertDialog createThreeActionsDialog(Activity activity, @StringRes int titleResID,
                                                       @StringRes int messageResID,
                                                       @StringRes int positiveButtonTextResID,
                                                       @StringRes int negativeButtonTextResID,
                                                       @StringRes int neutralButtonTextResID,
                                                       DialogInterface.OnClickListener onNegativeButton,
                                                       DialogInterface.OnClickListener onPositiveButton,
                                                       DialogInterface.OnClickListener onNeutralButton,
                                                       boolean cancelable) {
        return new AlertDialog.Builder(activity).setTitle(titleResID).setMessage(messageResID)
                .setNegativeButton(negativeButtonTextResID, onNegativeButton).setPositiveButton
                (positiveButtonTextResID, onPositiveButton).setNeutralButton(neutralButtonTextResID, onNeutralButton)
                .setCancelable(cancelable).create();
    }

    /**
     * Defaults to a non-cancelable dialog.
     */
    public static AlertDialog createTwoActionsDialog(Activity activity, @StringRes int titleResID,
                                                     @StringRes int messageResID,
                                                     @StringRes int positiveButtonTextResID,
                                                     @StringRes int negativeButtonTextResID,
                                                     DialogInterface.OnClickListener onNegativeButton,
                                                     DialogInterface.OnClickListener onPositiveButton) {
        return createTwoActionsDialog(activity, titleResID, messageResID, positiveButtonTextResID,
                negativeButtonTextResID, onNegativeButton, onPositiveButton, false);
    }

    public static AlertDialog createTwoActionsDialog(Activity activity, @StringRes int titleResID,
                                                     @StringRes int messageResID,
                                                     @StringRes int positiveButtonTextResID,
                                                     @StringRes int negativeButtonTextResID,
                                                     DialogInterface.OnClickListener onNegativeButton,
                                                     DialogInterface.OnClickListener onPositiveButton,
                                                     boolean cancelable) {
        // Turns the message resource into text and hands it to the String overload.
        return createTwoActionsDialog(activity, titleResID, activity.getString(messageResID),
                positiveButtonTextResID, negativeButtonTextResID, onNegativeButton, onPositiveButton, cancelable);
    }

    public static AlertDialog createTwoActionsDialog(Activity activity, @StringRes int titleResID, String message,
                                                     @StringRes int positiveButtonTextResID,
                                                     @StringRes int negativeButtonTextResID,
                                                     DialogInterface.OnClickListener onNegativeButton,
                                                     DialogInterface.OnClickListener onPositiveButton,
                                                     boolean cancelable) {
        return new AlertDialog.Builder(activity).setTitle(titleResID).setMessage(message)
                .setNegativeButton(negativeButtonTextResID, onNegativeButton)
                .setPositiveButton(positiveButtonTextResID, onPositiveButton).setCancelable(cancelable).create();
    }

    /**
     * Defaults to a cancelable chooser.
     */
    public static AlertDialog createTwoLineIconItemChooser(Activity activity, List<TwoLineIconItem> twoLineIconItems,
                                                           @StringRes int titleResid,
                                                           DialogInterface.OnClickListener onClickListener) {
        return createTwoLineIconItemChooser(activity, twoLineIconItems, titleResid, onClickListener, true);
    }

    public static AlertDialog createTwoLineIconItemChooser(Activity activity, List<TwoLineIconItem> twoLineIconItems,
                                                           @StringRes int titleResid,
                                                           DialogInterface.OnClickListener onClickListener,
                                                           boolean cancelable) {
        // The default wrapper is an empty anonymous subclass of TwoLineIconItemWrapper for plain
        // TwoLineIconItem items.
        return createTwoLineIconItemChooser(activity, twoLineIconItems, titleResid, onClickListener, cancelable,
                new TwoLineIconItemWrapper<TwoLineIconItem>(TwoLineIconItem.class) {
                });
    }

    public static <T extends TwoLineIconItem> AlertDialog createTwoLineIconItemChooser(Activity activity, List<T>
            twoLineIconItems, @StringRes int titleResid, DialogInterface.OnClickListener onClickListener,
                                                                                       boolean cancelable,
                                                                                       TwoLineIconItemWrapper<T>
                                                                                               wrapper) {
        // Passes no ClickAction.
        return createTwoLineIconItemChooser(activity, twoLineIconItems, titleResid, onClickListener, cancelable,
                wrapper, null);
    }

    public static <T extends TwoLineIconItem> AlertDialog createTwoLineIconItemChooser(Activity activity, List<T>
            twoLineIconItems, @StringRes int titleResid, DialogInterface.OnClickListener onClickListener,
                                                                                       boolean cancelable,
                                                                                       TwoLineIconItemWrapper<T>
                                                                                               wrapper,
                                                                                       ClickAction clickAction) {
        // Items are shown through a CmsListAdapter, and onClickListener gets the tapped position
        // as which.
        return new AlertDialog.Builder(activity).setTitle(titleResid).setAdapter(new CmsListAdapter<>(activity, twoLineIconItems, wrapper, clickAction), onClickListener)
                .setCancelable(cancelable).create();
    }

    public static void createWhatsNewDialog(Activity activity) {
        boolean reverseSorting = true;
        boolean splitByEntryCount = true;
        // Picks asset files whose names contain "de" when the stored language is "Deutsch", and
        // "en" for any other value. Entries are split by count and sorted with the reverse flag
        // set.
        String filterContains = LocalSettings.getInstance(activity).getPrefLanguage().equals("Deutsch") ? "de" :
                "en";

        createListingDialogFromAssetFolder(activity, "whats_new", filterContains, R.string.whats_new,
                splitByEntryCount, reverseSorting);
    }

    /**
     * Colours only the positive and negative buttons, not the neutral one. A button the dialog
     * does not have is skipped. A null activity, a null dialog or a colour of -1 makes the call do
     * nothing.
     */
    public static void setDialogButtonColor(Activity activity, int colorCodeResideColor, AlertDialog dialog) {
        if (activity != null && dialog != null && colorCodeResideColor != -1) {
            Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (posButton != null) {
                posButton.setTextColor(ContextCompat.getColor(activity, colorCodeResideColor));
            }

            Button negButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negButton != null) {
                negButton.setTextColor(ContextCompat.getColor(activity, colorCodeResideColor));
            }
        }
    }

    /**
     * Uses R.color.colorPrimary as the button colour.
     */
    public static void setDialogButtonColor(Activity activity, AlertDialog dialog) {
        setDialogButtonColor(activity, R.color.colorPrimary, dialog);
    }

    public static void showAboutDialog(Activity activity) {
        // The dialog has only a Close button. Its listener does nothing, and it also runs when the
        // dialog is cancelled.
        AlertDialog dialog = DialogUtils.createFromLayout(activity, R.layout.dialog_about, -1, null, R.string.close,
                (i, b) -> {
                }, true);
        // The dialog's content views exist only after show(), so the version field is looked up
        // afterward.
        dialog.show();

        TextView longVersion = (TextView) dialog.findViewById(R.id.version_long);
        // Shows the version_name string and BuildConfig.BUILD_TIME, separated by one space.
        longVersion.setText(activity.getString(R.string.version_name) + " " + BuildConfig.BUILD_TIME);
    }

    public static void updateLoadingDialogText(Activity activity, AlertDialog loadingDialog, @StringRes int
            stringResID) {
        updateLoadingDialogText(activity, loadingDialog, activity.getString(stringResID));
    }

    /**
     * The view lookup runs on the caller's thread, and only setText is posted to the UI thread.
     * Nothing happens when the dialog is null or has no infoText view, for example before it has
     * been shown.
     */
    public static void updateLoadingDialogText(Activity activity, AlertDialog loadingDialog, String txt) {
        if (loadingDialog != null) {
            TextView infoText = (TextView) loadingDialog.findViewById(R.id.infoText);
            if (infoText != null) {
                activity.runOnUiThread(() -> infoText.setText(txt));
            }
        }
    }
}
