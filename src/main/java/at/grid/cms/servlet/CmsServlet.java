package at.grid.cms.servlet;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.util.Date;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsServlet extends HttpServlet {

	protected abstract CmsApplication getApplication();

	/**
	 * The value of the http parameter. If it is missing, return the defaultValue
	 * 
	 * @param request
	 * @param parameter
	 * @param defaultValue
	 * @return
	 */
	protected String getParameterOrDefault(HttpServletRequest request, String parameter, String defaultValue) {
		String value = request.getParameter(parameter);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

    /**
     * Returns the client IP address. If a reverse proxy is in place
     * this information is provided by the header attribute
     * <code>x-forwarded-for</code>.  Then this value will be returned
     * If the header is empty, the remote address is returned ({@link HttpServletRequest#getRemoteAddr()})
     * 
     * @param request
     * @return
     */
    public String getClientIP(HttpServletRequest request) {
            
            /* check for x-forwarded for header */
            String clientIp = request.getHeader("x-forwarded-for");
            if (clientIp == null)
                    clientIp = request.getRemoteAddr();

            return clientIp;
    }

    /**
     * Returns the server name. If a reverse proxy is in place
     * this information is provided by the header attribute
     * <code>x-forwarded-host</code>. Otherwise the header attribute <code>host</code>
     * is returned. If this value is also null, the value is got from {@link HttpServletRequest#getServerName()} 
     * 
     * @param request
     * @return
     */
    public String getServerAddr(HttpServletRequest request) {
            
            String serverAddr =  request.getHeader("x-forwarded-host");
            if (serverAddr == null)
            {
                    serverAddr = request.getHeader("host");
            }
            
            if (serverAddr == null) serverAddr = request.getServerName();
            return serverAddr;
    }
    
    public String getServletInfo() {
		return "CMS base servlet (abstract)";
	}   
	
	/**
	 * Returns the context path, or an empty string if a reverse proxy
	 * has set the header <code>x-forwarded-host</code>.
	 * @param req
	 * @return
	 */
    public String getUrlBase(HttpServletRequest req) {
	String idstr = req.getContextPath();
        
	String str = req.getHeader("x-forwarded-host");
	if (str != null) idstr = "";

	return idstr;
    }
    
	
	/**
	 * Returns the current user. If there is no user in the session,
	 * an anonymous user is created using the administration user ({@link CmsApplication#getAdminUser()}) 
	 * @param request
	 * @param response
	 * @return
	 */
	public CmsUser getUser(HttpServletRequest request, HttpServletResponse response) {
		CmsUser currentUser = (CmsUser) getApplication().getSessionObject(request.getSession(), "user.currentUser");
		
		// if there is no current user we create an anonymous user
		if (currentUser == null) {
			Util.getLogger(getClass().getName()).log(Level.INFO, "No user in session, creating new anonymous user");
			currentUser = (CmsUser)getApplication().createElement("user", getApplication().getAdminUser());
			getApplication().setSessionObject(request.getSession(), "user.currentUser", currentUser);
		}
		return currentUser;
	}
	
    /** Sets the header for caching to NO CACHE.
     * @param res
     */
    public void setNoCache(HttpServletResponse res)
    {

        res.setHeader("cache-control", "no-cache, must-revalidate, max-age=0");
		res.setHeader("pragma", "no-cache");
		res.setHeader("expires", "-1");        
		res.setHeader("Last-Modified", new Date().toString());
	}	
	
	
}
