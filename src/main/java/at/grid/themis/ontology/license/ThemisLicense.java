/*
 * Holds the application's license state on top of the license4j library and turns it into a
 * numeric level, which the static check methods use to allow or refuse user actions. Activation
 * runs validateKey, then optional online auto-activation, status logging, saving of non-floating
 * licenses and finally updateL4jLicenseDetails. That last step derives productLevel, edition,
 * version, expiry and the signed feature map from the current License. getLicenseLevel lets a
 * per-project level override the product level. Subclasses supply the hardware ID, the internal
 * string and the storage of the license string; updateL4jLicenseDetails has to run after every
 * change to l4jLicense so the derived fields stay in step.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.Util;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base class whose subclasses supply the hardware ID, the internal string and loading, saving and
 * deleting of the license string, while this class drives validation, activation and level checks.
 */
public abstract class ThemisLicense {
    /**
     * Level meaning no usable license; it is also the reset value for productLevel and
     * projectLicenseLevel, so any level below 0 means none.
     */
    public final static int NONE = -1;

    /**
     * Levels are ordered VIEWER 0 < SPECIALAPPLICATION 5 < FULL 10; the isLessThan checks rely on
     * that order, so NONE also counts as less than either.
     */
    public final static int VIEWER = 0;
    /**
     * Key set by activateViewer before it runs the normal activation path.
     */
    public final static String VIEWER_KEY = "<VIEWER_LICENSE_KEY>";
    /**
     * Compared with getInternalString() in isSmartTHEMIS.
     */
    public final static String INTERNAL_STRING_SMARTTHEMIS = "9855390921572";
    public final static String PRODUCT_BFA_BRANDSCHUTZBUCH = "Brandschutzbuch";

    public final static String PRODUCT_TEST_ZIP = "ZIP-TEST";

    public final static int SPECIALAPPLICATION = 5;
    public final static String PRODUCT_VDS_ARBEITSSICHERHEIT = "VdS-Arbeitssicherheit";

    public final static int FULL = 10;

    /**
     * Lowest product version accepted by updateL4jLicenseDetails: a license for "5.0" parses to
     * 5.0f < 5.1f and is dropped, while "5.1" parses to exactly this float and passes.
     */
    public final static float VERSION = 5.1f;

    public final static int APP_MAX_FOTOS = 1;
    public final static int APP_MAX_PLANS = 15;

    /**
     * isDemoLicense treats a signed "clientid" feature equal to this value, compared as the string
     * "0", as a demo license.
     */
    private final static int clientIDDemoLicense = 0;
    public final static String INTERNAL_STRING_DESKTOP = "1483631478408";

    public abstract String getInternalString();

    /**
     * Status from the last activateLicense run, read by allLicensesInUse; updateL4jLicenseDetails
     * uses a local variable of the same name instead.
     */
    private ValidationStatus validationStatus;
    protected ThemisApplication application;


    /**
     * Public key passed to every license4j validation call together with productId.
     */
    protected final String publicKey =
            "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d0" +
                    "2002EC311215SHA512withECDSA106052b81040006031e00047ef315bbf91c28c779c5b" +
                    "0f82c4dc5edf392703803a3de98dd5c8285G02818100ce28f1d2ed7bc8ee923bba28737" +
                    "eb3451a351fb9b44528a4c64dcd47798903f20ec40927b9194fbd9f80ce6ac01b22b488" +
                    "eb6966c86719ceaa1387edf1debf831bcdcce46f492520433de97ba1ae91fb129c7aee8" +
                    "8182c55053df5b3c097871503RSA4102413SHA512withRSA30428ba0bd3c6a2d49aede7" +
                    "73d9813464a27720382040de0cbc2d591911f5a790203010001";

    protected int flags = 0;

    /**
     * The licence server; the system property "themis.license-server" points it elsewhere, e.g. at
     * this machine.
     */
    private final String licenseServer = System.getProperty("themis.license-server", "https://licensing.example/algas");
    /**
     * Endpoints are built once from licenseServer when the instance is created, so changing the
     * system property afterwards does not affect this object.
     */
    private String activationServerAddr = licenseServer + "/autoactivate";
    private String deactivationServerAddr = licenseServer + "/autodeactivate";
    private String validationServerAddr = licenseServer + "/validateobk";
    /**
     * Current license4j result; null before the first activation and after updateL4jLicenseDetails
     * rejects a too-old version.
     */
    protected License l4jLicense;
    private String modificationServerAddr = licenseServer + "/autoactivate";
    private String generationServerAddr = licenseServer + "/generate/xxxxxxx";

    /**
     * Key used by the non-floating validation path; set it through setLicenseKey or activateViewer
     * before calling activateLicense.
     */
    protected String licenseKey = null;

    protected final String productId = "1097-THEMIS";
    /**
     * Signed features of the current license, replaced in updateL4jLicenseDetails; hasModule and
     * getClientID read from it.
     */
    HashMap<String, String> customSignedFeatures = new HashMap<String, String>();
    String productEdition = null;
    /**
     * Level derived from the license edition; stays -1 (NONE) until updateL4jLicenseDetails
     * assigns one.
     */
    int productLevel = -1;
    /**
     * Per-project override: any value of 0 or more wins over productLevel in getLicenseLevel.
     */
    int projectLicenseLevel = -1;
    float productVersion = 0.0f;

    long lastCheckTime = 0;
    Date expireDate = null;


    /**
     * Passes itself to app.setThemisLicense before any subclass constructor body runs, so fields a
     * subclass sets in its own constructor are not yet set at that moment.
     */
    public ThemisLicense(ThemisApplication app) {
        this.application = app;
        this.application.setThemisLicense(this);
    }

    private void checkLicenseAfterTime() {
    }

    /**
     * Example: with a FULL (10) license and a project level of 5, this returns 5, so
     * isSpecialApplication becomes true and isProfessional false.
     */
    public static int getLicenseLevel(ThemisApplication app) {
        app.getLicense().checkLicenseAfterTime();
        if (app.getLicense().projectLicenseLevel >= 0)
            return app.getLicense().projectLicenseLevel;
        return app.getLicense().productLevel;
    }

    /**
     * Prüfe ob Aktion nicht erlaubt.
     */
    public static boolean isActionDeniedForBSbuch(ThemisApplication app) {
        // Returns true after showing an error dialog when there is no activated license or the
        // level is SPECIALAPPLICATION. Activation is checked first, so without a license only the
        // no-license message appears.
        if (!app.getLicense().isActivated()) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
            return true;
        }
        if (ThemisLicense.isSpecialApplication(app)) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.not-for-bsbuch", app.getLocale()));
            return true;
        }
        return false;
    }

    /**
     * Prüfe ob Aktion ohne offenes Projekt nicht erlaubt.
     */
    public static boolean isActionDeniedForNoProject(ThemisApplication app) {
        // Returns true and shows a warning when no project is open.
        if (app.getProject() == null || !app.getProject().isOpen()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return true;
        }
        return false;
    }

    /**
     * Prüfe ob Aktion nicht erlaubt.
     */
    public static boolean isActionDeniedForViewer(ThemisApplication app) {
        // Same pattern as the special-application check, but refuses the VIEWER level instead.
        if (!app.getLicense().isActivated()) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
            return true;
        }

        if (ThemisLicense.isViewer(app)) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.not-for-viewer", app.getLocale()));
            return true;
        }
        return false;
    }

    /**
     * Only the activation check shared by the other deny methods, with the same dialog text.
     */
    public static boolean isActionDeniedWithoutLicense(ThemisApplication app) {
        if (!app.getLicense().isActivated()) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
            return true;
        }
        return false;
    }

    /**
     * Prüfe ob Aktion nicht erlaubt.
     *
     * @param dialogText Ressourcenschlüssel des Fehlertexts, sonst Standardtext
     */
    public static boolean isActionLimitedForBSbuch(ThemisApplication app, boolean userCanUseImportConfig,
                                                   String dialogText) {
        // No activation or a viewer level is always refused. A special-application level is
        // refused only when userCanUseImportConfig is true, and then dialogText, if not null, is
        // the resource key of the message.
        if (!app.getLicense().isActivated()) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
            return true;
        }
        if (ThemisLicense.isViewer(app)) {
            app.getDialog().showErrorDialog(app.getProject().getResourceText("license.not-for-viewer", app.getLocale()));
            return true;
        }
        if (ThemisLicense.isSpecialApplication(app) && userCanUseImportConfig) {
            if (dialogText != null)
                app.getDialog().showErrorDialog(app.getProject().getResourceText(dialogText, app.getLocale()));
            else
                app.getDialog().showErrorDialog(app.getProject().getResourceText("license.not-for-bsbuch", app.getLocale()));
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean isBrandschutzbuch(ThemisApplication app) {
        // Gives the same result as isSpecialApplication.
        return isSpecialApplication(app);
    }

    public static boolean isDemoLicense(ThemisApplication app) {
        // A missing license object, license4j license or license text gives false rather than an
        // exception.
        if (app.getLicense() == null) {
            return false;
        }

        ThemisLicense license = app.getLicense();
        if (license == null || license.getL4jLicense() == null) {
            return false;
        }
        LicenseText text = license.getL4jLicense().getLicenseText();
        if (text == null) {
            return false;
        }

        String clientIDStr = text.getCustomSignedFeature("clientid");
        // The feature is a string, so the int is compared as "0"; a license without a clientid
        // feature is not a demo.
        if (clientIDStr != null && clientIDStr.equals("" + clientIDDemoLicense)) {
            return true;
        }
        return false;
    }

    public static boolean isLessThanProfessional(ThemisApplication app) {
        // True for NONE, VIEWER and SPECIALAPPLICATION, since all lie below FULL.
        if (getLicenseLevel(app) < ThemisLicense.FULL)
            return true;
        return false;
    }

    public static boolean isLessThanSpecialApplication(ThemisApplication app) {
        // True only for NONE and VIEWER.
        if (getLicenseLevel(app) < ThemisLicense.SPECIALAPPLICATION)
            return true;
        return false;
    }

    public static boolean isProfessional(ThemisApplication app) {
        // Only the exact FULL level counts; a project override below FULL makes this false even
        // with a full license.
        int lvl = getLicenseLevel(app);
        if (lvl == ThemisLicense.FULL)
            return true;
        return false;
    }

    public static boolean isSmartTHEMIS(ThemisApplication app) {
        // Depends only on the subclass's internal string, not on the license level.
        return INTERNAL_STRING_SMARTTHEMIS.equals(app.getLicense().getInternalString());
    }

    public static boolean isSpecialApplication(ThemisApplication app) {
        if (getLicenseLevel(app) == ThemisLicense.SPECIALAPPLICATION)
            return true;
        return false;
    }

    public static boolean isViewer(ThemisApplication app) {
        // Uses the effective level, so a project override of 0 also makes this true.
        return getLicenseLevel(app) == ThemisLicense.VIEWER;
    }

    public static boolean noLicense(ThemisApplication app) {
        // Inverse of isActivated.
        return (!app.getLicense().isActivated());
    }

    /**
     * Wrapper to check the key with the Hardewareid.
     */
    protected License validateKeyWithHardwareId(String licenseKey) {
        // Validates against the hardware ID returned by the subclass's getHardwareId;
        // activateLicense goes through validateKey instead.
        return LicenseValidator.validateWithCustomHardwareID(licenseKey, publicKey, productId, null, null,
                getHardwareId(), null, null);
    }

    protected abstract String getHardwareId();

    /**
     * Masks a license key so that it can be written to the log.
     */
    private static String maskKey(String key) {
        if (key == null)
            return null;
        // Shows at most the last 4 characters and only a quarter of the key: a 20-character key
        // gives 16 stars plus 4 characters, an 8-character key gives 6 stars plus 2, and a
        // 3-character key gives "***".
        int visible = Math.min(4, key.length() / 4);
        StringBuilder masked = new StringBuilder();
        for (int n = 0; n < key.length() - visible; n++)
            masked.append('*');
        return masked.append(key.substring(key.length() - visible)).toString();
    }

    public void activateLicense() {
        // For a non-floating license the current one is deactivated first, which also deletes its
        // stored copy, before the new key is validated.
        if (!isFloatingLicense()) {
            deactivate();
        }
        ThemisApplication.getInstance().getProject().getLogger().info("Activating license using license key '" + maskKey(licenseKey) + "' ...");
        l4jLicense = validateKey();
        validationStatus = l4jLicense.getValidationStatus();

        if (validationStatus.equals(ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE))
            validationStatus = ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE;

        ActivationStatus activationStatus = l4jLicense.getActivationStatus();
        ThemisApplication.getInstance().getProject().getLogger().info("Validation status is " + validationStatus.toString());
        if (activationStatus != null) {
            ThemisApplication.getInstance().getProject().getLogger().info("Activation status is " + activationStatus.toString());
        } else {
            ThemisApplication.getInstance().getProject().getLogger().info("Activation status is NULL ... license cannot be activated");
        }

        ThemisApplication.getInstance().getProject().getLogger().info("Activating license ... ");
        // Online auto-activation runs only for a valid license that still needs activation; the
        // License it returns replaces the validated one.
        if (validationStatus.equals(ValidationStatus.LICENSE_VALID)
                && !activationStatus.equals(ActivationStatus.ACTIVATION_NOT_REQUIRED)) {
            l4jLicense = LicenseValidator.autoActivateWithCustomHardwareID(l4jLicense, activationServerAddr,
                    getHardwareId());
        }

        displayLicenseStatus();

        // Only non-floating licenses are passed to saveL4jLicense.
        if (!isFloatingLicense()) {
            saveL4jLicense();
        }

        // Runs last, so level, edition and features match the final l4jLicense after validation
        // and activation.
        updateL4jLicenseDetails();
        ThemisApplication.getInstance().getProject().getLogger().info("... done activating license");
    }

    /**
     * Returns true only if the viewer key actually produced the VIEWER level.
     */
    public boolean activateViewer() {
        licenseKey = VIEWER_KEY;
        activateLicense();
        return isViewer(ThemisApplication.getInstance());
    }

    public boolean allLicensesInUse() {
        // For a floating license this reruns the whole activation, whose validation releases any
        // earlier checkout first, then reports whether the server answered that all licenses are
        // in use. A non-floating license always gives false.
        if (isFloatingLicense()) {
            activateLicense();
            return validationStatus.equals(ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE);
        }
        return false;
    }

    public boolean checkConnectionToLicenseServer() {
        if (isFloatingLicense()) {
            String floatingServer = getFloatingServer();
            try {
                // Resolves the host part of the configured floating server and pings it with a
                // 2000 ms timeout; the configured port is not used here.
                InetAddress host = InetAddress.getByName(floatingServer);
                return host.isReachable(2000);
            } catch (UnknownHostException e) {
                application.getProject().getLogger().severe("Error, unknown host for floating server: " + floatingServer + ": " + e.getMessage());
                return false;
            } catch (IOException e) {
                application.getProject().getLogger().severe("Error, cannot acces floating server '" + floatingServer + "' using a standard ping: " + e.getMessage());
                return false;
            }
        } else {
            try {
                // Opens the activation URL and reads one line: any response counts as reachable,
                // and any I/O error gives false. The connection is cast to HttpsURLConnection, so
                // the address is expected to be an https URL.
                URL url = new URL(activationServerAddr);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                reader.readLine();
                connection.disconnect();
                return true;
            } catch (MalformedURLException e) {
                application.getProject().getLogger().severe("Error in activation server address: " + activationServerAddr + ": " + e.getMessage());
                return false;
            } catch (IOException e) {
                application.getProject().getLogger().severe("No access to activation server: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Jede Änderung wird ins Projekt gespeichert.
     */
    public void clearProjectLicenseLevel(boolean notify) {
        // Acts only when a project level is set: resets it to NONE and, when notify is true, fires
        // LICENSE_CHANGED.
        if (hasProjectLicenseLevel()) {
            projectLicenseLevel = NONE;
            // The property is written only into an open project, and the value stored is FULL
            // rather than NONE.
            if (ThemisApplication.getInstance().getProject().isOpen())
                ThemisApplication.getInstance().getProject().setProjectProperty("license.level", Integer.toString(FULL));

            if (notify)
                ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
        }
    }

    public void deactivate() {
        // Without a current license there is nothing to release or deactivate.
        if (l4jLicense == null)
            return;
        // Floating licenses are released back to their server; other licenses are deactivated
        // online and replaced by the returned License.
        if (ThemisApplication.getInstance().isFloatingLicense()) {
            ThemisApplication.getInstance().getProject().getLogger().info("Deactivating ... releasing floating license");
            l4jLicense.releaseFloatingLicense();
        } else {
            ThemisApplication.getInstance().getProject().getLogger().info("Deactivating license");
            l4jLicense = LicenseValidator.autoDeactivate(l4jLicense, deactivationServerAddr);
        }
        // Then the stored copy is deleted, and the derived fields are refreshed from the license
        // now held before the status is logged.
        deleteL4jLicense();
        updateL4jLicenseDetails();
        displayLicenseStatus();
    }

    public abstract void deleteL4jLicense();

    /**
     * Builds a multi-line report with resource-text labels: current time, license details (or the
     * validation status when there is no license text), validation and activation status, host
     * name and hardware ID. The report is logged and returned.
     */
    public String displayLicenseStatus() {
        ThemisProject project = application.getProject();
        StringBuilder buf = new StringBuilder();
        LicenseText licenseText = null;
        if (l4jLicense != null)
            licenseText = l4jLicense.getLicenseText();

        String validUntil;
        String validProductEdition = null;
        String validProductVersion = null;
        String clientID = null;
        String validProductID = null;
        String userName = null;
        String email = null;

        buf.append(project.getResourceText("license.date-time"));
        buf.append(":");
        buf.append("\n  ");
        buf.append(Util.formatDate(new Date(), Util.DATETIME_READ, application.getTimeZone()));

        buf.append("\n");
        buf.append(project.getResourceText("license.information"));
        buf.append(":");

        if (licenseText != null) {
            validProductEdition = licenseText.getLicenseValidProductEdition();
            validProductVersion = licenseText.getLicenseValidProductVersion();
            clientID = licenseText.getCustomSignedFeature("clientid");
            validProductID = licenseText.getLicenseValidProductID();

            userName = licenseText.getUserFullName();
            userName = licenseText.getUserCompany();
            email = licenseText.getUserEMail();

            // Missing values are shown as "-".
            validProductEdition = (validProductEdition == null ? "-" : validProductEdition);
            clientID = (clientID == null ? "-" : clientID);
            userName = (userName == null ? "-" : userName);
            email = (email == null ? "-" : email);

            buf.append("\n  ");
            buf.append(project.getResourceText("license.customer"));
            buf.append(":       ");
            buf.append(userName);
            buf.append("\n  ");
            buf.append(project.getResourceText("license.mail"));
            buf.append(":      ");
            buf.append(email);
            buf.append("\n  ");
            buf.append(project.getResourceText("license.customernr"));
            buf.append(":    ");
            buf.append(clientID);
            buf.append("\n  ");
            buf.append(project.getResourceText("license.product"));
            buf.append(":     ");
            buf.append(validProductEdition);
            buf.append("\n  ");
            buf.append(project.getResourceText("license.valid-until"));
            buf.append(":  ");
            buf.append(Util.formatDate(licenseText.getLicenseExpireDate(), Util.DATE_READ, TimeZone.getDefault()));
            buf.append("\n  ");
            buf.append(project.getResourceText("license.updates-until"));
            buf.append(": ");
            buf.append(Util.formatDate(licenseText.getLicenseMaintenanceExpireDate(), Util.DATE_READ,
                    TimeZone.getDefault()));
        } else {
            buf.append("\n  ");
            buf.append(project.getResourceText("license.no-license-info"));
            buf.append(":  ");
            // Without a license text, the validation status or "Keine Lizenz" stands in for the
            // details.
            validUntil = l4jLicense == null ? "Keine Lizenz" : l4jLicense.getValidationStatus().toString();
            buf.append(validUntil);

        }

        buf.append("\n");
        buf.append(project.getResourceText("license.status"));
        buf.append(": ");
        buf.append("\n  ");
        buf.append(project.getResourceText("license.validation"));
        buf.append(": ");

        buf.append(l4jLicense != null ? l4jLicense.getValidationStatus() : "-");
        buf.append("\n  ");
        buf.append(project.getResourceText("license.activation"));
        buf.append(": ");

        buf.append(l4jLicense != null ? l4jLicense.getActivationStatus() : "-");

        buf.append("\n");
        buf.append(project.getResourceText("license.hardware-info"));
        buf.append(": ");
        buf.append("\n  ");
        buf.append(project.getResourceText("license.computer"));
        buf.append(":    ");
        buf.append(getHostname());
        buf.append("\n  ");
        buf.append(project.getResourceText("license.hardwareid"));
        buf.append(": ");
        buf.append(getHardwareId());

        application.getProject().getLogger().info("License status: " + buf.toString());
        return buf.toString();
    }

    /**
     * Hole clientID
     */
    public String getClientID() {
        // Null until updateL4jLicenseDetails has copied the signed features of a license that has
        // a license text.
        return customSignedFeatures.get("clientid");
    }

    public String getComputerInfo() {
        return "\n  Computer:    " + getHostname() + "\n  Hardware-ID: " + getHardwareId();
    }

    public String getFloatingServer() {
        // Expects the configuration entry "license.floating-server" as host or host:port;
        // "srv:27000" gives "srv".
        String value = ThemisApplication.getInstance().getConfiguration("license.floating-server");
        String[] parts = value.split(":");
        return parts[0];
    }

    public int getFloatingServerPort() {
        String value = ThemisApplication.getInstance().getConfiguration("license.floating-server");
        String[] parts = value.split(":");
        // "srv:27000" gives 27000 and "srv" gives 0; a non-numeric port throws
        // NumberFormatException.
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }

    public String getHardwareIdentifier() {
        return getHardwareId();
    }

    public String getHostname() {
        // Falls back to "Unknown" when the local host name cannot be resolved.
        String name = "Unknown";
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            name = localhost.getHostName();
        } catch (UnknownHostException e) {
            // keep the default name
        }
        return name;
    }

    public License getL4jLicense() {
        return l4jLicense;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductEdition() {
        return productEdition;
    }

    /**
     * Prüfe ob Wartungsvertrag in Produktversion vorhanden.
     */
    public boolean hasMaintenance() {
        // No license or no license text gives false. A license text without a maintenance date
        // counts as unlimited; with a date, this is true only while now is before it.
        checkLicenseAfterTime();
        if (l4jLicense == null)
            return false;
        LicenseText lt = l4jLicense.getLicenseText();
        if (lt != null) {
            Date ld = lt.getLicenseMaintenanceExpireDate();
            if (ld == null)
                return true;
            if (new Date().before(ld))
                return true;
            return false;
        }
        return false;
    }

    public boolean hasModule(String moduleName) {
        checkLicenseAfterTime();
        // A missing feature is null and fails every comparison, so unknown modules are off. "1"
        // must match exactly, while the words ignore case, so "YES" and "Ja" both count.
        String str = customSignedFeatures.get(moduleName);
        return "1".equals(str) || "yes".equalsIgnoreCase(str) || "ok".equalsIgnoreCase(str)
                || "ja".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str);
    }

    public boolean hasProjectLicenseLevel() {
        // Zero is a valid override (VIEWER); only NONE (-1) means none is set.
        return projectLicenseLevel >= 0;
    }

    public boolean isActivated() {
        checkLicenseAfterTime();
        if (this.l4jLicense == null) {
            return false;
        } else {
            ActivationStatus status = this.l4jLicense.getActivationStatus();
            // NOT_REQUIRED counts as activated, so licenses that need no online activation pass.
            return ActivationStatus.ACTIVATION_COMPLETED.equals(status)
                    || ActivationStatus.ACTIVATION_NOT_REQUIRED.equals(status);
        }
    }

    public boolean isDeactivationAllowed() {
        // Deactivation is a signed feature of the license, checked like any module.
        return hasModule("deactivate");
    }

    public boolean isFloatingLicense() {
        return ThemisApplication.getInstance().isFloatingLicense();
    }

    public boolean isTestLicense() {
        // Test licenses are recognised only by an edition ending in "Testlizenz"; false while the
        // edition is null.
        return productEdition != null && productEdition.endsWith("Testlizenz");
    }

    public boolean isValid() {
        checkLicenseAfterTime();
        if (l4jLicense == null) {
            return false;
        } else {
            ValidationStatus status = l4jLicense.getValidationStatus();
            // Only the exact LICENSE_VALID status counts as valid.
            return ValidationStatus.LICENSE_VALID.equals(status);
        }
    }

    public abstract void loadL4jLicense();

    public void releaseFloatingLicense() {
        if (l4jLicense != null)
            l4jLicense.releaseFloatingLicense();
    }

    public boolean saveL4jLicense() {
        // Needs a current license; passes its license string to the subclass's storage.
        return saveL4jLicense(l4jLicense.getLicenseString());
    }

    public abstract boolean saveL4jLicense(String l4jLicenseStr);

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    public void setProjectLicenseLevel(int projectLevel, boolean notify) {
        // Unlike clearProjectLicenseLevel, this does not write the project property; any value of
        // 0 or more then overrides productLevel.
        projectLicenseLevel = projectLevel;

        if (notify)
            ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
    }

    /**
     * Update internal fields after a change is made to L4JLicense.
     */
    public void updateL4jLicenseDetails() {
        // Reset first, so every early return below leaves level NONE with no edition, version,
        // expiry or features; projectLicenseLevel is left untouched.
        customSignedFeatures.clear();
        productEdition = null;
        productVersion = 0.0f;
        productLevel = NONE;
        expireDate = null;

        if (l4jLicense == null)
            return;

        ValidationStatus validationStatus = l4jLicense.getValidationStatus();
        ActivationStatus activationStatus = l4jLicense.getActivationStatus();

        LicenseText licenseText = l4jLicense.getLicenseText();
        if (licenseText == null) {
            return;
        }
        customSignedFeatures = licenseText.getCustomSignedFeatures();

        productEdition = l4jLicense.getLicenseText().getLicenseValidProductEdition();
        String version = licenseText.getLicenseValidProductVersion();
        // A missing version counts as 0.0 and then fails the version check below; a non-numeric
        // one throws NumberFormatException.
        productVersion = (version == null ? 0.0f : Float.parseFloat(version));
        expireDate = licenseText.getLicenseExpireDate();


        // A license that still needs activation keeps its edition, version and features, but gets
        // no level.
        if (!l4jLicense.isActivationCompleted() && l4jLicense.isActivationRequired()) {
            productLevel = NONE;
            return;
        }

        // An older license is discarded entirely, so isActivated and isValid then report false.
        if (productVersion < VERSION) {
            // needs to be a 5.1. license
            l4jLicense = null;
            productLevel = NONE;
            return;
        }

        // An invalid status or missing edition also gives NONE, even after activation.
        if (!ValidationStatus.LICENSE_VALID.equals(validationStatus) || productEdition == null) {
            productLevel = NONE;
            return;
        }

        // The first matching rule wins: the full-version prefix or the exact internal edition name
        // gives FULL; the special product prefix, or any edition starting with "app_" in any case,
        // gives SPECIALAPPLICATION; exactly "Viewer" gives VIEWER. Any other edition stays NONE.
        if (productEdition.startsWith("Vollversion") || "smartTHEMIS".equals(productEdition)) {
            productLevel = FULL;
        } else if (productEdition.startsWith(PRODUCT_BFA_BRANDSCHUTZBUCH) || productEdition.toLowerCase().startsWith("app_")) {
            productLevel = SPECIALAPPLICATION;
        } else if ("Viewer".equals(productEdition)) {
            productLevel = VIEWER;
        }
    }

    public License validateKey() {
        // Floating mode first releases any license checked out earlier, then asks the configured
        // floating server through FloatingLicenseHandler. Otherwise the stored key is checked
        // against publicKey and the subclass's internal string. Only validation happens here;
        // activation is left to activateLicense.
        ThemisApplication.getInstance().getProject().getLogger().info("Validating license using license key '" + maskKey(licenseKey) + "' ...");
        License lic;
        if (ThemisApplication.getInstance().isFloatingLicense()) {
            //Release eventually earlier checked out elements
            if (l4jLicense != null)
                l4jLicense.releaseFloatingLicense();
            lic = LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, null,
                    ThemisApplication.getInstance().getFloatingLicenseServer(), new FloatingLicenseHandler(), "");
        } else {
            lic = LicenseValidator.validate(licenseKey, publicKey, getInternalString(),
                    null, null, 0);
        }
        ThemisApplication.getInstance().getProject().getLogger().info("... done validating license");
        return lic;
    }
}
