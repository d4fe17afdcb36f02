/*
 * Wraps request parameters as a map from each name to its list of values, built from a servlet
 * request, a plain parameter map, or later put calls. Only the servlet-request constructor keeps
 * the request and its session; the other constructors leave both null. Single-value getters read
 * the first stored value. getParameters returns a filtered copy instead.
 */
package at.grid.cms.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CmsRequest {
	
	/**
	 * Each name maps to its values in arrival order; put appends to this list.
	 */
	Map<String, ArrayList<String>> parameters = new HashMap<String, ArrayList<String>>();
	private HttpSession session = null;
	private HttpServletRequest request = null;
	
	public CmsRequest() {
		
	}
	
	public CmsRequest(Map<String, String[]> parameters) {
		setParameters(parameters);
	}
	
	public CmsRequest(HttpServletRequest request) {
		this.request = request;
		// The no-argument getSession creates a session when the client has none yet.
		this.session = request.getSession();
		setParameters(request.getParameterMap());		
	}
	
	private void setParameters(Map<String, String[]> parameters) {
		for (String name : parameters.keySet()) {
			String[] values = parameters.get(name);
			ArrayList<String> valuesList = new ArrayList<String>();
			for (String value : values) {
				valuesList.add(value);
			}
			this.parameters.put(name, valuesList);
		}
	}
	

	
	
	private void setSession(HttpSession session) {
		this.session = session;
	}
	
	
	/**
	 * Usable only on an object built from an HttpServletRequest, because the other constructors
	 * leave request null.
	 */
	public String getContextPath() {
		return request.getContextPath();
	}
	
	
	public String getParameter(String name) {
		ArrayList<String> values = parameters.get(name);
		if (values == null) return null;
		// Returns only the first value, so for a=1&a=2 the result is "1".
		return values.get(0);
	}
	
	public String getParameter(String name, String defaultValue) {
		String value = getParameter(name);
		if (value == null) return defaultValue;
		return value;
	}
	
	public Set<String> getParameterNames() {
		return parameters.keySet();
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the stored values. Missing
	 * names give an empty list rather than null.
	 */
	public ArrayList<String> getParameters(String name) {
		ArrayList<String> values = parameters.get(name);
		if (values == null) return new ArrayList<String>();

		ArrayList<String> nonNullValues = new ArrayList<String>();
		
		// Zero length values are dropped
		for (String value : values) {
			if (!"".equals(value))
			{
				nonNullValues.add(value);
			}
		}
		return nonNullValues;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public HttpSession getSession() {
		return session;
	}
	
	public boolean hasParameter(String name) {
		return getParameter(name) != null;
	}
	
	/**
	 * True only when the first value exists and is not the empty string, while hasParameter also
	 * accepts "".
	 */
	public boolean hasParameterValue(String name) {
		return getParameter(name) != null && !"".equals(getParameter(name));
	}
	
	public void put(String name, String value) {
		ArrayList<String> values = parameters.get(name);
		if (values == null) {
			values = new ArrayList<String>();
		}
		values.add(value);
		// The put is needed only for a list created just above; an existing list has already been
		// extended in place.
		parameters.put(name, values);		
	}
	
	/**
	 * Writes each name directly followed by its values with no separator, then "&", in HashMap
	 * order; {a:[1,2]} gives "a12&".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (String key : parameters.keySet()) {
			ArrayList<String> values = parameters.get(key);
			buf.append(key);
			for (String value : values) {
				buf.append(value);
			}
			buf.append("&");
		}
		return buf.toString();
	}
	
	
	
}
