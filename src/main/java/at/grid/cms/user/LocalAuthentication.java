package at.grid.cms.user;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.util.logging.Level;

/**
 * Authentication via CMS user data base.
 * 
 * 
 */
public class LocalAuthentication implements AuthenticationModule {

	/**
	 * Performs authentication. Fetches the user with the given name and
	 * compares the stored password hash with the hash of the given password.
	 * 
	 * @return true: authentication succeeded, false otherwise.
	 */
	@Override
	public boolean authenticate(CmsApplication app, String username,
			String password) {

		CmsUser user = this.getUser(app, username);

		String realPasswordHash = user.getAttributeValue("password");

		String passwordHash = Util.md5(password);

		if (user.getBooleanAttribute("inactive").isSet()) {

			app.getLogger().log(
					Level.WARNING,
					"Cannot authenticate user with username " + username
							+ ", user inactive");

			return false;

		} else if (!realPasswordHash.equals(passwordHash)) {

			app.getLogger().log(
					Level.WARNING,
					"Cannot authenticate user with username " + username
							+ ", wrong password");

			return false;

		} else {

			return true;

		}
	}

	/**
	 * returns the cms element describing the current user or a new, empty user
	 * element. get the user's known id directly from the CMS storage and load
	 * him etc. as in cmsapplication.getUser doesn't work, because the
	 * cmsapplication's user is undefined at this point. therefore this
	 * modules's code is mainly a duplicate of cmsapplication.getUser. re write
	 * if somebody finds a better solution.
	 */
	@Override
	public CmsUser getUser(CmsApplication app, String username) {

		// get the current user, does not make a difference whether it is
		// authenticated
		long userId = app.getDatastorage().checkUser(username);
		CmsUser user = (CmsUser) app.createElement("user", app.getAdminUser());

		if (userId >= 0) {
			user = (CmsUser) app.loadElement(userId, app.getAdminUser());
		}

		return user;
	}

}
