package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;

/**
 * Test-only licence: it holds no key and validates nothing. A test sets its level as if the
 * licence check had passed; level NONE stands for "no valid licence".
 */
public class TestLicense extends ThemisLicense {

    public TestLicense(ThemisApplication app, int level) {
        super(app);
        setLevel(level);
    }

    public void setLevel(int level) {
        productLevel = level;
        projectLicenseLevel = NONE;
    }

    /** The edition and the signed modules a licence would carry; null edition for none. */
    public void setEdition(String edition, String... modules) {
        productEdition = edition;
        customSignedFeatures.clear();
        for (String module : modules) {
            customSignedFeatures.put(module, "1");
        }
    }

    @Override
    public boolean isActivated() {
        return productLevel >= VIEWER;
    }

    @Override
    public String getInternalString() {
        return INTERNAL_STRING_DESKTOP;
    }

    @Override
    protected String getHardwareId() {
        return "test";
    }

    @Override
    public void loadL4jLicense() {
    }

    @Override
    public boolean saveL4jLicense(String l4jLicenseStr) {
        return false;
    }

    @Override
    public void deleteL4jLicense() {
    }
}
