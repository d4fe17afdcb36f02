package at.grid.cms.user;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;

/**
 * Interface for authentication modules.
 * 
 * 
 */
public interface AuthenticationModule {

	/**
	 * performs authentication with the given module.
	 */
	boolean authenticate(CmsApplication app, String username, String password);

	public CmsUser getUser(CmsApplication app, String username);

}
