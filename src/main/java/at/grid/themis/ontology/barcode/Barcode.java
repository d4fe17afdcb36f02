/*
 * Finds the location records whose barcode equals a given code. The static method takes the
 * project from the application singleton and builds an SQL search over location elements. The
 * search selects meta data, the barcode and the plan relation id, and its result rows are
 * returned.
 */
package at.grid.themis.ontology.barcode;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * Utility Functions for Barcode
 *
 */
public class Barcode {

	/**
	 * search for all locations with a given Barcode
	 * @param code
	 * @return list
	 */
	public static List<DataRecord> findLocationsForBarcode(String code) {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		
		// With no open project, an immutable empty list comes back instead of null, so callers can
		// iterate without a check.
		if (project==null || project.isOpen()==false) {
			return Collections.emptyList();
		}
		else {

			// The default location element supplies the attribute definitions that the select
			// clauses below need.
			CmsElement e = project.getDefaultElement("location");
			
			CmsSqlSearch search = new CmsSqlSearch(project,project.getUser(),false);
			
			// Search for locations with that BARCODE
			search.setElementtypes("location");
			search.addSelectMeta();
			search.addSelectAttribute( e.getAttribute("barcode") );
			search.addSelectRelationId( e.getAttribute("plan") );
			// The code reaches the where clause only after passing through Util.toSqlString.
			search.addWhere("ele.barcode="+Util.toSqlString(code));
			
			return search.search().getResult();
				
		}
	}
	
}
