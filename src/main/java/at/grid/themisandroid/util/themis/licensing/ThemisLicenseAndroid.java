/*
 * Keeps the license key and the license4j license text as two files in the activity's private
 * files directory. Creating an instance registers it with the application and loads it at once:
 * the stored key is validated, and if the result is valid but needs activation, it is validated
 * again against the stored text bound to the hardware ID. The hardware ID comes from
 * LicenseUtils.getHardwareID through the activity held here. saveL4jLicense writes both files, and
 * deleteL4jLicense removes both and unregisters the instance.
 */
package at.grid.themisandroid.util.themis.licensing;

import android.annotation.SuppressLint;
import android.app.Activity;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.system.LogUtils;

import com.google.common.io.Files;
import com.license4j.ValidationStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ThemisLicenseAndroid extends ThemisLicense
{
    /**
     * Holds the license text from activation, while LICENSE_KEY_NAME holds the raw key;
     * loadL4jLicense reads both back from getFilesDir().
     */
    private static final String LICENSE_FILE_NAME = "themis.lic";
    private static final String LICENSE_KEY_NAME = "themis.key";

    /**
     * Provides both the files directory and the hardware ID for as long as this license object
     * lives.
     */
    private Activity activity;

    public ThemisLicenseAndroid(Activity activity, ThemisApplication themisApplication)
    {
        super(themisApplication);

        this.activity = activity;
        // Registration happens before loading, so the application returns this instance even when
        // no stored files are found.
        themisApplication.setThemisLicense(this);

        loadL4jLicense();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected String getHardwareId()
    {
        return LicenseUtils.getHardwareID(activity);
    }

    @Override
    public void deleteL4jLicense()
    {
        try
        {
            File licenseFile = new File(this.activity.getFilesDir(), LICENSE_KEY_NAME);
            if (licenseFile.exists())
            {
                licenseFile.delete();
            }
        }
        catch (Exception e)
        {
            LogUtils.addToLog(ThemisLicenseAndroid.class.getName(), null, e);
        }

        try
        {
            File licenseFile = new File(this.activity.getFilesDir(), LICENSE_FILE_NAME);
            if (licenseFile.exists())
            {
                licenseFile.delete();
            }
        }
        catch (Exception e)
        {
            LogUtils.addToLog(ThemisLicenseAndroid.class.getName(), null, e);
        }

        ThemisApplication.getInstance().setThemisLicense(null);
    }

    @Override
    public String getInternalString()
    {
        //noinspection SpellCheckingInspection
        return "<license4j-internal-string>";
    }

    @Override
    public void loadL4jLicense()
    {
        File licenseKeyFile = new File(this.activity.getFilesDir(), LICENSE_KEY_NAME);
        File licenseFile = new File(this.activity.getFilesDir(), LICENSE_FILE_NAME);

        try
        {
            // A missing or unreadable key file leaves licenseKey unchanged and is only logged.
            this.licenseKey = Files.toString(licenseKeyFile, StandardCharsets.UTF_8);
            LogUtils.addToLog(this.getClass().getName(), "LicenseKey loaded.");
        }
        catch (IOException ignored)
        {
            LogUtils.addToLog(ThemisLicenseAndroid.class.getName(), "No valid license key found on device.", null);
        }

        String licenseText = null;
        try
        {
            licenseText = Files.toString(licenseFile, StandardCharsets.UTF_8);
            LogUtils.addToLog(this.getClass().getName(), "LicenseText: " + licenseText);
        }
        catch (IOException ignored)
        {
            LogUtils.addToLog(ThemisLicenseAndroid.class.getName(), "No valid license text found on device.", null);
        }

        // The key-only validation runs only when a key is present, and the hardware-bound check
        // replaces its result only when that result is valid, needs activation, and stored text
        // exists.
        if (licenseKey != null)
        {
            this.l4jLicense = this.validateKey();
        }

        if (this.l4jLicense != null && this.l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_VALID)
        {
            if (this.l4jLicense.isActivationRequired() && licenseText != null)
            {
                this.l4jLicense = this.validateKeyWithHardwareId(licenseText);
            }
        }

        // Runs on every load, including when no key or text was found.
        this.updateL4jLicenseDetails();
    }

    @Override
    public boolean saveL4jLicense(String l4jLicenseText)
    {
        // Saves the key currently held together with the given text, so loadL4jLicense can restore
        // both the next time an instance is created.
        FileUtils.saveStringToFilesDir(activity, LICENSE_KEY_NAME, licenseKey);
        FileUtils.saveStringToFilesDir(activity, LICENSE_FILE_NAME, l4jLicenseText);
        return true;
    }

}
