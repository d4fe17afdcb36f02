/*
 * Servlet base for overlay services that answer with JDOM XML documents. Subclasses build the base
 * document in createDocument, and showError appends a logged error element to its root. The
 * extent, scale and verbose fields belong to the servlet instance, so every request handled by it
 * shares them.
 */
package at.grid.gridmap.servlet;

import at.grid.gridmap.util.MapExtent;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;

public abstract class OverlayServlet extends BaseServlet {
	protected MapExtent extent = null;
	/**
	 * Starts at -1 and extent starts at null until a subclass assigns them.
	 */
	protected double scale = -1;
	protected boolean verbose = false;

	
	public String getServletInfo() {
		return "Overlay service";
	}

	/**
	 * Builds a fresh document on each call, so earlier errors never accumulate, and logs the text
	 * at WARNING level.
	 */
	protected synchronized Document showError(String errorText) {
		Document doc = this.createDocument();
		Element error = new Element("error");		
		error.setText(errorText); 
		doc.getRootElement().addContent(error);
		Logger.getLogger(this.getClass().getName()).log(Level.WARNING, errorText);
		return doc;
	}
	protected abstract Document createDocument();	
}
