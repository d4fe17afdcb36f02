package at.grid.cms.servlet;

import at.grid.cms.element.CmsUser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsUserServlet extends CmsServlet {

	/**
	 * Logs in the user. The user and the password are read from the HTTP parameters <code>username</code> and <code>password</code>
	 * @param request
	 * @param response
	 * @return true if login was successful
	 */
	protected boolean login(HttpServletRequest request, HttpServletResponse response) {
		CmsUser user = getUser(request, response);
		
		// get the IP address of the client
		String ip = request.getHeader("x-forwarded-for");

		boolean logedin = user.login(
				getParameterOrDefault(request, "username", ""), 
				getParameterOrDefault(request, "password", ""),
				ip);
		if (logedin) Logger.getLogger(getClass().getName()).log(Level.INFO, "User logged in as '" + user.getUsername() + "' with ID " + user.getId());
		else Logger.getLogger(getClass().getName()).log(Level.INFO, "User NOT logged in");
		getApplication().setSessionObject(request.getSession(), "user.currentUser", user);
		return logedin;
	}
	
	
}
