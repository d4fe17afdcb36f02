package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;

import com.license4j.HardwareID;
import com.license4j.ValidationStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Desktop storage for the license. The key and the license4j license text are kept as two files in
 * the user's THEMIS settings folder (~/.themis), beside the application's configuration. Without a
 * key file the license stays empty, so the checks refuse.
 */
public class ThemisLicenseDesktop extends ThemisLicense {
    private static final String LICENSE_FILE_NAME = "themis.lic";
    private static final String LICENSE_KEY_NAME = "themis.key";

    /**
     * Registers itself with the application, then loads the stored license.
     */
    public ThemisLicenseDesktop(ThemisApplication app) {
        super(app);
        loadL4jLicense();
    }

    /**
     * The network card's address; a machine without one falls back to its host name.
     */
    @Override
    protected String getHardwareId() {
        String hardwareId = HardwareID.getHardwareIDFromEthernetAddress();
        return hardwareId != null ? hardwareId : HardwareID.getHardwareIDFromHostName();
    }

    @Override
    public String getInternalString() {
        return INTERNAL_STRING_DESKTOP;
    }

    private File getFile(String name) {
        return new File(application.getThemisHomeFolder(), name);
    }

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(getFile(name).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            application.getProject().getLogger().info("No license file " + getFile(name).getAbsolutePath());
            return null;
        }
    }

    /**
     * Validates the stored key; a license that needs activation is validated again against this
     * machine's hardware ID with the stored license text.
     */
    @Override
    public void loadL4jLicense() {
        String key = read(LICENSE_KEY_NAME);
        if (key != null) {
            licenseKey = key;
            l4jLicense = validateKey();
        }
        String licenseText = read(LICENSE_FILE_NAME);
        if (l4jLicense != null && l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_VALID
                && l4jLicense.isActivationRequired() && licenseText != null) {
            l4jLicense = validateKeyWithHardwareId(licenseText);
        }
        updateL4jLicenseDetails();
    }

    /**
     * Writes the current key and the given license text to the two files read by loadL4jLicense.
     */
    @Override
    public boolean saveL4jLicense(String l4jLicenseText) {
        try {
            application.getThemisHomeFolder().mkdirs();
            Files.write(getFile(LICENSE_KEY_NAME).toPath(), licenseKey.getBytes(StandardCharsets.UTF_8));
            Files.write(getFile(LICENSE_FILE_NAME).toPath(), l4jLicenseText.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            application.getProject().getLogger().severe("Cannot save the license: " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes both files. The license stays registered, now empty, so the checks refuse.
     */
    @Override
    public void deleteL4jLicense() {
        getFile(LICENSE_KEY_NAME).delete();
        getFile(LICENSE_FILE_NAME).delete();
    }
}
