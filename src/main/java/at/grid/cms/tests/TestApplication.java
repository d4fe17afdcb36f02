package at.grid.cms.tests;

import at.grid.cms.CmsApplication;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * simple class to build the CMS application.
 * 
 * 
 */
public class TestApplication extends CmsApplication {

	/**
	 * the version string.
	 */
	public static String version = "0.3 (24.11.2010)";

	/**
	 * prints a German resource bundle entry.
	 * 
	 * @param args
	 *            application parameters.
	 */
	public static void main(String[] args) {
		ResourceBundle bundle = ResourceBundle.getBundle("at.grid.cms.tests.bundle", Locale.GERMAN);
		System.out.println(bundle.getString("element.person"));
	}

	@Override
	protected String getConfigFileName() {
		return "test.properties";
	}

	@Override
	public String getVersion() {
		return version;
	}

}
