package at.grid.themisandroid.util.themis.licensing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.view.fragments.YesNoDialog;
import at.grid.util.Util;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.ValidationStatus;

import io.reactivex.ObservableEmitter;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class LicenseUtils
{
    /**
     * Callback for checkLicenseStatus, called only when validation is LICENSE_VALID and activation
     * is completed or not required; failures show dialogs instead and never reach it.
     */
    public interface LicenseActivation
    {
        void onSuccess();
    }

    /**
     * Starts a check through ThreadUtils.createObservable with no callback;
     * showLicenseStatusDialog uses it after the user agrees to replace the key.
     */
    private static void checkLicense()
    {
        ThreadUtils.createObservable(new ObservableCaller<Void>()
        {
            @Override
            public void runAsync(ObservableEmitter<Void> observableEmitter)
            {
                // Shown here because the null-activation paths in checkLicense and
                // checkLicenseStatus are the ones that hide it again.
                ProjectController.getInstance().showLoadingDialog(R.string.checking_license);

                LicenseUtils.checkLicense(ProjectController.getInstance().getActivity(), null);
            }
        });
    }

    /**
     * A missing license4j object, or a LICENSE_INVALID status, goes straight to the key prompt
     * with errMsg -1, so no error text is shown; any other status is classified by
     * checkLicenseStatus.
     */
    public static void checkLicense(Activity activity, LicenseActivation activation)
    {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisLicense themisLicense = app.getLicense();
        if (themisLicense == null)
        {
            // The ThemisLicenseAndroid constructor registers the new instance with the application
            // and loads the stored key and license files, so later getLicense calls return this
            // same object.
            themisLicense = new ThemisLicenseAndroid(activity, app);
        }
        License l4jLicense = themisLicense.getL4jLicense();

        LogUtils.addToLog(activity.getClass().getName(), "LICENSE LEVEL: " + ThemisLicense.getLicenseLevel(app));

        // The null check comes first so that getValidationStatus is never called on a missing
        // license.
        if (l4jLicense == null || l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_INVALID)
        {
            if (activation == null)
            {
                // The key prompt waits for user input, so the loading indicator is removed first;
                // enterLicenseKey shows it again when the user submits, if there is no callback.
                ProjectController.getInstance().hideLoadingDialog();
            }
            enterLicenseKey(activity, themisLicense, -1, activation);
        }
        else
        {
            checkLicenseStatus(activity, themisLicense, activation);
        }
    }

    /**
     * Requires getL4jLicense to be non-null, because it is called without a check. It is reached
     * from callers and also from background threads after activation, and it relies on the dialog
     * helpers to move onto the main thread. Each validation and activation pair leads to exactly
     * one outcome.
     */
    public static void checkLicenseStatus(final Activity activity, final ThemisLicense themisLicense, final LicenseActivation activation)
    {
        ValidationStatus validationStatus = themisLicense.getL4jLicense().getValidationStatus();
        ActivationStatus activationStatus = themisLicense.getL4jLicense().getActivationStatus();
        // -1 is the marker for no support dialog. Any branch that stores a string resource here
        // leads to showContactSupportDialog after the switch. For example, LICENSE_VALID with
        // ACTIVATION_SERVER_CONNECTION_ERROR stores activation_server_connection_error, which
        // becomes the support dialog's title.
        int errMsg = -1;
        switch (validationStatus)
        {
            case LICENSE_VALID:
                // The activation status is only looked at after validation has succeeded; every
                // other validation case ignores it.
                switch (activationStatus)
                {
                    case ACTIVATION_NOT_REQUIRED:
                    case ACTIVATION_COMPLETED:
                        if (activation != null)
                        {
                            activation.onSuccess();
                        }
                        break;
                    case ACTIVATION_REQUIRED:
                        // The positive button of this prompt activates again on a background
                        // thread and then returns to this method.
                        showActivateDialog(activity, themisLicense, activation);
                        break;
                    case ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER:
                        errMsg = R.string.already_activated_on_another_computer;
                        break;
                    case MULTIPLE_ACTIVATION_LIMIT_REACHED:
                        errMsg = R.string.multiple_activation_limit_reached;
                        break;
                    case ACTIVATION_SERVER_CONNECTION_ERROR:
                        errMsg = R.string.activation_server_connection_error;
                        break;
                    case LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER:
                        errMsg = R.string.license_not_found_on_activation_server;
                        break;
                    case ACTIVATION_HARDWAREID_ERROR:
                        errMsg = R.string.activation_hardware_id_error;
                        break;
                    default:
                        errMsg = R.string.activation_error;
                        break;
                }
                break;
            case LICENSE_INVALID:
                // Unlike the first check in checkLicense, which passes -1, this prompt shows
                // entered_license_key_invalid as its info text.
                enterLicenseKey(activity, themisLicense, R.string.entered_license_key_invalid, activation);
                break;
            case LICENSE_EXPIRED:
                showExpiredDialog(activity, themisLicense, activation);
                break;
            case LICENSE_MAINTENANCE_EXPIRED:
                errMsg = R.string.license_maintenance_expired;
                break;
            case INCORRECT_SYSTEM_TIME:
                errMsg = R.string.incorrect_system_time;
                break;
            case MISMATCH_HARDWARE_ID:
                errMsg = R.string.mismatch_hardware_id;
                break;
            case MISMATCH_PRODUCT_ID:
                errMsg = R.string.mismatch_product_id;
                break;
            case MISMATCH_PRODUCT_EDITION:
                errMsg = R.string.mismatch_product_edition;
                break;
            case MISMATCH_PRODUCT_VERSION:
                errMsg = R.string.mismatch_product_version;
                break;
            // Any validation status not listed above gets the generic unknown_error support
            // dialog.
            default:
                errMsg = R.string.unknown_error;
                break;
        }

        if (errMsg != -1)
        {
            showContactSupportDialog(activity, themisLicense, errMsg, activation);
        }

        // With no callback, the loading dialog is hidden on every outcome, including success,
        // which has no other visible effect in that case.
        if (activation == null)
        {
            ProjectController.getInstance().hideLoadingDialog();
        }
    }

    /**
     * Check the license synchronous without showing dialogs or anything else.
     *
     * @param l4jLicense License object
     * @return true if license is valid
     */
    public static boolean checkLicenseStatusSync(License l4jLicense)
    {
        // Uses the same classification as checkLicenseStatus: it returns true only for
        // LICENSE_VALID together with ACTIVATION_NOT_REQUIRED or ACTIVATION_COMPLETED, and a null
        // license counts as invalid instead of throwing.
        if (l4jLicense == null)
        {
            return false;
        }

        ValidationStatus validationStatus = l4jLicense.getValidationStatus();
        ActivationStatus activationStatus = l4jLicense.getActivationStatus();
        switch (validationStatus)
        {
            case LICENSE_VALID:
                // Every inner branch returns, including default, so control never falls through
                // from LICENSE_VALID into the failing cases below.
                switch (activationStatus)
                {
                    case ACTIVATION_NOT_REQUIRED:
                    case ACTIVATION_COMPLETED:
                        return true;
                    case ACTIVATION_REQUIRED:
                    case ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER:
                    case MULTIPLE_ACTIVATION_LIMIT_REACHED:
                    case ACTIVATION_SERVER_CONNECTION_ERROR:
                    case LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER:
                    case ACTIVATION_HARDWAREID_ERROR:
                    default:
                        return false;
                }
            case LICENSE_INVALID:
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
            case INCORRECT_SYSTEM_TIME:
            case MISMATCH_HARDWARE_ID:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_VERSION:
            default:
                return false;
        }
    }

    /**
     * Check the license synchronous without showing dialogs or anything else.
     *
     * @param activity Activity which is necessary to access the device id etc. from Android
     * @return true if license is valid
     */
    public static boolean checkLicenseSync(Activity activity)
    {
        // Uses the same lookup-or-create step as checkLicense, so calling this with no registered
        // license creates a ThemisLicenseAndroid, which reads the stored files and registers
        // itself with the application.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisLicense themisLicense = app.getLicense();
        if (themisLicense == null)
        {
            themisLicense = new ThemisLicenseAndroid(activity, app);
        }
        License l4jLicense = themisLicense.getL4jLicense();

        if (l4jLicense == null || l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_INVALID)
        {
            return false;
        }

        return LicenseUtils.checkLicenseStatusSync(l4jLicense);
    }

    /**
     * Shows the key-entry dialog on the main thread; errMsg -1 leaves the layout's info text as it
     * is. OK reads the key on a new thread, saves it as last_license_key, sets it, activates it
     * and runs checkLicenseStatus again; exit calls System.exit(0).
     */
    private static void enterLicenseKey(final Activity activity, final ThemisLicense themisLicense, @StringRes final int errMsg, final LicenseActivation activation)
    {
        ThreadUtils.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                final AlertDialog dialog = DialogUtils.createFromLayout(activity, R.layout.license_key_input_form, R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, int which)
                    {
                        if (activation == null)
                        {
                            // Only shown when there is no callback, to match the hide at the end
                            // of checkLicenseStatus.
                            ProjectController.getInstance().showLoadingDialog(R.string.checking_license);
                        }
                        // Setting and activating the key run on a new thread, so the main thread
                        // that handles the click is not held up by that work.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The field is looked up in the dialog passed to the listener;
                                    // if it is not found, the thread ends with no further check or
                                    // dialog.
                                    TextInputEditText license_key = (TextInputEditText) ((AlertDialog) dialog).findViewById(R.id.license_key);
                                    if (license_key != null)
                                    {
                                        String key = license_key.getText().toString();
                                        if (key != null && !key.isEmpty())
                                        {
                                            // Saved before activation, so the next prompt is
                                            // prefilled with this key even if the key turns out to
                                            // be rejected.
                                            LocalSettings.getInstance(activity).setStringPrefByKey("last_license_key", key);
                                            themisLicense.setLicenseKey(key);
                                            themisLicense.activateLicense();
                                            // Logs the resulting license string only when
                                            // activation produced a license object.
                                            if (themisLicense.getL4jLicense() != null)
                                            {
                                                LogUtils.addToLog(this.getClass().getName(), themisLicense.getL4jLicense().getLicenseString());
                                            }
                                            LicenseUtils.checkLicenseStatus(activity, themisLicense, activation);
                                        }
                                        else
                                        {
                                            // An empty field reopens this dialog with
                                            // license_key_empty instead of trying to activate.
                                            LicenseUtils.enterLicenseKey(activity, themisLicense, R.string.license_key_empty, activation);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    // If setting, activating or logging fails, the error is logged
                                    // and the current status is still classified, so the user
                                    // still gets a dialog for whatever state resulted.
                                    LogUtils.addToLog(LicenseUtils.class.getName(), null, e);
                                    LicenseUtils.checkLicenseStatus(activity, themisLicense, activation);
                                }
                            }
                        }).start();
                    }
                }, R.string.exit, (exitDialog, which) -> System.exit(0), false);

                // show() comes before the findViewById calls because an AlertDialog only creates
                // its content views once it has been created or shown.
                dialog.show();

                TextView info = dialog.findViewById(R.id.info);
                // errMsg -1 marks a first prompt, where the layout's default info text stays.
                if (info != null && errMsg != -1)
                {
                    info.setText(errMsg);
                }

                TextInputEditText lastLicenseKey = dialog.findViewById(R.id.license_key);
                if (lastLicenseKey != null)
                {
                    // Fills in the last submitted key from LocalSettings, so a user who retries
                    // after an error does not have to type it again.
                    lastLicenseKey.setText(LocalSettings.getInstance(activity).getStringPrefByKey("last_license_key"));
                }

                Button demoLicense = dialog.findViewById(R.id.btn_demo_license);
                if (demoLicense != null)
                {
                    demoLicense.setOnClickListener(view ->
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Opens a fixed web page in whatever app handles ACTION_VIEW for that
                        // address.
                        i.setData(Uri.parse("http://www.vendor.example/demo-license/"));
                        activity.startActivity(i);
                    });
                }

                Button showHardwareId = dialog.findViewById(R.id.btn_show_hardware_id);
                if (showHardwareId != null)
                {
                    showHardwareId.setOnClickListener(view ->
                    {
                        // Shows the same value that ThemisLicenseAndroid.getHardwareId returns for
                        // license validation.
                        String hardwareId = LicenseUtils.getHardwareID(activity);
                        DialogUtils.createInfoDialog(activity, activity.getString(R.string.hardware_id), hardwareId).show();
                    });
                }

                DialogUtils.setDialogButtonColor(activity, dialog);
            }
        });
    }

    /**
     * Returns null when no license is registered with the application; ClientUtils relies on this
     * to treat that case as no match.
     */
    public static String getClientID()
    {
        ThemisLicense themisLicense = ThemisApplication.getInstance().getLicense();
        if (themisLicense != null)
        {
            return themisLicense.getClientID();
        }
        return null;
    }

    /**
     * Reads ANDROID_ID from secure settings; when it is null or empty, a constant fallback is
     * returned, so the result is never null or empty.
     */
    public static String getHardwareID(Activity activity)
    {
        String hardwareId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (hardwareId != null && !hardwareId.isEmpty())
        {
            return hardwareId;
        }
        return "a28k98ddk3mde";
    }

    /**
     * Picks the telephony call by SDK level. From 26 it uses getImei, with slot 0 on dual-SIM
     * devices; on 23 to 25 it uses getDeviceId(0) on dual-SIM devices; every other case uses
     * getDeviceId(). For example, a dual-SIM device on API 24 returns getDeviceId(0). The lint
     * suppression only hides the warning, so the caller still needs the phone-state permission.
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI(Activity activity)
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                activity.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= 23)
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                // Only a phone count of exactly 2 selects slot 0; a single SIM, or any other
                // count, uses the call without an argument.
                if (telephonyManager.getPhoneCount() == 2)
                {
                    return telephonyManager.getImei(0);
                }

                return telephonyManager.getImei();
            }

            if (telephonyManager.getPhoneCount() == 2)
            {
                return telephonyManager.getDeviceId(0);
            }
        }

        return telephonyManager.getDeviceId();

    }

    /**
     * Builds a summary that starts with a newline and has one "label: value" line per field. A
     * missing full name, company, e-mail or client ID, which comes from the signed custom feature
     * "clientid", is shown as "-". The expiry date is formatted with Util.DATE_READ in the
     * device's default time zone. The hardware ID and key are appended as they are, so a null
     * prints as "null". If the license, its license4j object or its text is missing,
     * no_license_information is returned.
     */
    public static String getLicenseStatus(Activity activity)
    {
        ThemisLicense themisLicense = ThemisApplication.getInstance().getLicense();
        if (themisLicense != null)
        {
            // These extra braces only form a plain block and do not change control flow.
            License l4jLicense = themisLicense.getL4jLicense();
            {
                if (l4jLicense != null)
                {
                    LicenseText licenseText = l4jLicense.getLicenseText();
                    if (licenseText != null)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("\n");

                        String customerId = licenseText.getCustomSignedFeature("clientid");
                        String fullName = licenseText.getUserFullName();
                        String company = licenseText.getUserCompany();
                        String email = licenseText.getUserEMail();

                        sb.append(activity.getString(R.string.full_name)).append(": ").append(fullName == null ? "-" : fullName).append("\n");
                        sb.append(activity.getString(R.string.company)).append(": ").append(company == null ? "-" : company).append("\n");
                        sb.append(activity.getString(R.string.email)).append(": ").append(email == null ? "-" : email).append("\n");
                        sb.append(activity.getString(R.string.valid_until)).append(": ").append(Util.formatDate(licenseText.getLicenseExpireDate(), Util.DATE_READ, TimeZone.getDefault())).append("\n");
                        sb.append(activity.getString(R.string.customer_id)).append(": ").append(customerId == null ? "-" : customerId).append("\n");
                        sb.append(activity.getString(R.string.hardware_id)).append(": ").append(licenseText.getLicenseHardwareID()).append("\n");
                        sb.append(activity.getString(R.string.license_key)).append(": ").append(themisLicense.getLicenseKey());

                        return sb.toString();
                    }
                }
            }
        }
        return activity.getString(R.string.no_license_information);
    }

    /**
     * Returns the wlan0 hardware address as lowercase hex bytes joined by colons, with no zero
     * padding; for example, bytes 0x0A and 0x1B give "a:1b". It returns an empty string when wlan0
     * has no hardware address, and null when there is no wlan0 or any exception occurs.
     */
    public static String getMacAddr()
    {
        try
        {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all)
            {
                if (nif.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null)
                    {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        // The mask is needed because Java bytes are signed: (byte)0xAB alone would
                        // print as "ffffffab", but masked it prints as "ab".
                        res1.append(Integer.toHexString(b & 0xFF)).append(":");
                    }

                    // Removes the trailing colon; the guard covers an empty address array, which
                    // gives "".
                    if (res1.length() > 0)
                    {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    /**
     * Tells the user the key is valid but needs activation. The positive button deactivates and
     * then activates on a new thread, logs the license string and classifies the result again; the
     * negative button exits the app.
     */
    private static void showActivateDialog(final Activity activity, final ThemisLicense themisLicense, final LicenseActivation activation)
    {
        showDialog(activity, R.string.license_valid, R.string.activation_required, R.string.activate, R.string.exit,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (activation == null)
                        {
                            ProjectController.getInstance().showLoadingDialog(R.string.checking_license);
                        }

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                themisLicense.deactivate();
                                themisLicense.activateLicense();

                                LogUtils.addToLog(this.getClass().getName(), themisLicense.getL4jLicense().getLicenseString());

                                LicenseUtils.checkLicenseStatus(activity, themisLicense, activation);
                            }
                        }).start();
                    }
                });
    }

    /**
     * Uses the specific error as the dialog title. The positive button reopens the key prompt with
     * no error text, and the negative button exits the app.
     */
    private static void showContactSupportDialog(final Activity activity, final ThemisLicense themisLicense, @StringRes int errorMsg, final LicenseActivation activation)
    {
        showDialog(activity, errorMsg, R.string.contact_support_try_again, R.string.enter_license_key, R.string.exit,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LicenseUtils.enterLicenseKey(activity, themisLicense, -1, activation);
                    }
                });
    }

    /**
     * This overload makes the negative button end the process, which all three license prompts
     * use.
     */
    private static void showDialog(final Activity activity, @StringRes int title, @StringRes int info, @StringRes int positive,
                                   @StringRes int negative, DialogInterface.OnClickListener clickListener)
    {
        showDialog(activity, title, info, positive, negative, clickListener, (dialog, which) -> System.exit(0));
    }

    private static void showDialog(final Activity activity, @StringRes int title, @StringRes int info, @StringRes int positive,
                                   @StringRes int negative, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener negativeClick)
    {
        // Dialogs must be created and shown on the UI thread, and this helper is reached from the
        // background activation threads as well.
        ThreadUtils.runOnMain(() ->
        {
            AlertDialog dialog = DialogUtils.createTwoActionsDialog(activity, title, info, positive, negative, negativeClick, clickListener);
            dialog.show();

            DialogUtils.setDialogButtonColor(activity, dialog);
        });
    }

    /**
     * Same layout as the support dialog, but with fixed expiry title and text; the positive button
     * reopens the key prompt.
     */
    private static void showExpiredDialog(final Activity activity, final ThemisLicense themisLicense, final LicenseActivation activation)
    {
        showDialog(activity, R.string.license_expired, R.string.acquire_new_license, R.string.enter_license_key, R.string.exit,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LicenseUtils.enterLicenseKey(activity, themisLicense, -1, activation);
                    }
                });
    }

    /**
     * Shows the license summary with a change button. Confirming the yes/no question deletes the
     * stored files, unregisters the license and starts the check again through the private
     * checkLicense, which then creates a fresh ThemisLicenseAndroid from the now-deleted files.
     */
    public static void showLicenseStatusDialog(Activity activity)
    {
        ThreadUtils.runOnMain(() ->
        {
            AlertDialog dialog = DialogUtils.createInfoDialog(
                    activity,
                    activity.getString(R.string.license_information),
                    getLicenseStatus(activity),
                    R.string.change,
                    (dialog1, which) -> YesNoDialog.show(activity,
                            activity.getString(R.string.new_key),
                            activity.getString(R.string.ask_new_key),
                            (yesDialog, yesWhich) ->
                            {
                                // Requires a registered license at the moment yes is pressed,
                                // because getLicense() is called without a null check.
                                ThemisApplication.getInstance().getLicense().deleteL4jLicense();
                                checkLicense();
                            }));

            dialog.show();

            DialogUtils.setDialogButtonColor(activity, dialog);
        });
    }
}
