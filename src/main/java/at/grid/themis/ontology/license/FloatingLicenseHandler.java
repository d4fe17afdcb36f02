package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;

/**
 * Runs after each periodic check of a floating license. The checked license replaces the one the
 * application holds, so a seat the server took back, or a server that cannot be reached, lowers
 * the license level at once. A change of the level is announced as LICENSE_CHANGED.
 */
public class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler {

    @Override
    public void run() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisLicense themisLicense = app.getLicense();
        License license = getLicense();
        if (themisLicense == null || license == null)
            return;
        int level = themisLicense.productLevel;
        themisLicense.l4jLicense = license;
        themisLicense.updateL4jLicenseDetails();
        app.getProject().getLogger().info("Floating license check: " + license.getValidationStatus());
        if (level != themisLicense.productLevel)
            app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
    }
}
