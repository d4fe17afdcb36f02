/*
 * Carries the parameters of a relation search: a relation code, a source id string and an invers
 * flag. These are set in the constructor and can be changed through setters. The empty
 * setElementtypes(String) override ignores string input, while the inherited Set overload still
 * assigns element types.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

public class CmsRelationSearch extends CmsSearchCore {

	String relationcode;
	String sourceids;
	boolean invers;
	
	public CmsRelationSearch(CmsApplication application, CmsUser user, String relationcode, String sourceids, boolean invers) {
		super(application, user);
		this.relationcode = relationcode;
		this.sourceids = sourceids;
		this.invers = invers;
	}
	
	@Override
	protected SearchResult fetchResult() {
		return null;
	}

	public String getRelationcode() {
		return relationcode;
	}

	public String getSourceids() {
		return sourceids;
	}

	public boolean isInvers() {
		return invers;
	}

	@Override
	public void setElementtypes(String elementtypes) {
	}

	public void setInvers(boolean invers) {
		this.invers = invers;
	}

	public void setRelationcode(String relationcode) {
		this.relationcode = relationcode;
	}

	public void setSourceids(String sourceids) {
		this.sourceids = sourceids;
	}
}
