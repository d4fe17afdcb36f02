/*
 * A SQL search limited to given element types whose result rows can be wrapped as basic elements
 * in a container.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.swing.CmsBasicElementContainer;

import java.util.Set;

public class CmsBasicSearch extends CmsSqlSearch {
	
	private CmsBasicElement selected;
	
	/**
	 * Created by the String constructor only, so it stays null after the Set constructor until
	 * getBasicElementContainer runs.
	 */
	CmsBasicElementContainer fc;

	public CmsBasicSearch(CmsApplication app, CmsUser user, String types) {
		super(app, user);
		this.fc = new CmsBasicElementContainer();
		this.setElementtypes(types);
	}
	
	public CmsBasicSearch(CmsApplication app, CmsUser user, Set<String> types){
		super(app, user);
		this.setElementtypes(types);
	}
	
    /**
     * Each call builds a new container from fetchResult directly instead of search(), so sql, the
     * error flag and the search time are not updated.
     */
    public CmsBasicElementContainer getBasicElementContainer(){
        
        fc=new CmsBasicElementContainer();
        
        for(DataRecord dr : fetchResult().getResult()){
            fc.add(new CmsBasicElement(dr));
        }
        
        return fc;
    }
	
	
	
}
