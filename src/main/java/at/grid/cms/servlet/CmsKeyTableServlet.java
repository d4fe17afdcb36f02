package at.grid.cms.servlet;

import at.grid.cms.content.Keytable;

public abstract class CmsKeyTableServlet extends CmsServlet {
	
	/**
	 * Applies changes to the keytable.
	 * 
	 * If the {@link CmsRequest} object contains keytable parameters, these
	 * parameters are added to the {@link Keytable} object.  
	 * These are the assumed parameter names: <br/>
	 * keytable.{code}.{index}.{language} = {value}<br/>
	 * For example:<code>keytable.customer.1.de = AG</code>
	 * 
	 * @param keytable
	 * @param request
	 */
	protected void applyKeytableChanges(Keytable keytable, CmsRequest request) {
		for (String parameter : request.getParameterNames()) {
			if (parameter.startsWith("keytable." + keytable.getCode() + ".")) {
				String[] parts = parameter.split("\\.");
				long index = Long.parseLong(parts[2]);
				String language = parts[3];
				String value = request.getParameter(parameter);
				keytable.addOrReplaceTerm(index, language, value);						
			}
		}
	}


}
