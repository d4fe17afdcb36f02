package at.grid.cms.tests;

import at.grid.cms.CmsApplication;

/**
 * simple class to build the CMS application.
 * 
 * 
 */
public class ONTOLOGY extends CmsApplication {

	private static ONTOLOGY app = null;

	/**
	 * singleton access with delayed instantiation.
	 * 
	 * @return the created instance.
	 */
	public static ONTOLOGY getInstance() {

		if (ONTOLOGY.app == null) {
			ONTOLOGY.app = new ONTOLOGY();
		}

		return ONTOLOGY.app;
	}

	@Override
	protected String getConfigFileName() {
		return "/at/grid/cms/tests/test.properties";
	}

	@Override
	public String getVersion() {
		return "1.0.0 (alpha.5) (13.06.2011)";
	}

}
