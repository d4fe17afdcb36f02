/*
 * Concrete search over CmsSearchCore that adds no state; its fetchResult returns null, so search()
 * yields no result.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

public class CmsSummarySearch extends CmsSearchCore {

    public CmsSummarySearch(CmsApplication application, CmsUser user) {
        super(application, user);
    }

    @Override
    protected SearchResult fetchResult() {
        return null;
    }

}
