/*
 * Describes one project template offered for selection: a display title and description, the base
 * name of a bundled file and an optional licence module tag. The two factories build file-less
 * entries whose texts come from the project's resources. checkLicense gates an entry on the
 * licence, and the URL getters resolve the file name inside the bundled template folder.
 */
package at.grid.themis.ontology.template;

import at.grid.themis.ontology.ThemisApplication;

import java.net.URL;

public class TemplateDescription {

	public String title;
	public String description;
	public String file;
	public String licensetag;
	
	public TemplateDescription() {		
	}
	
	public TemplateDescription(String title) {
		this.title=title;
	}
	
	public TemplateDescription(String title,String file) {
		this.title=title;
		this.file=file;
	}
	
	public static TemplateDescription createFileSource() {
		TemplateDescription desc=new TemplateDescription();
		desc.file=null;
		desc.licensetag=null;
		desc.title=ThemisApplication.getInstance().getProject().getResourceText("template.from-file");
		desc.description=ThemisApplication.getInstance().getProject().getResourceText("template.from-file-msg");
		return desc;
	}

	public static TemplateDescription createNoSource() {
		TemplateDescription desc=new TemplateDescription();
		desc.file=null;
		desc.licensetag=null;
		desc.title=ThemisApplication.getInstance().getProject().getResourceText("template.no-template");
		desc.description=ThemisApplication.getInstance().getProject().getResourceText("template.no-template-msg");
		return desc;
	}
	
	public boolean checkLicense() {
		// An entry without a tag needs no licence module, so it is always allowed.
		if(licensetag==null) { return true;}
		return ThemisApplication.getInstance().getLicense().hasModule(licensetag);
	}
	
	/**
	 * Class.getResource returns null when no resource exists under the built path; the .zip getter
	 * behaves the same way.
	 */
	public URL getURL() {
		return this.getClass().getResource("/at/grid/themis/ontology/media/vorlagen/"+file+".xlsx");
	}

	public URL getURLzip() {
		return this.getClass().getResource("/at/grid/themis/ontology/media/vorlagen/"+file+".zip");
	}
	
	@Override
	public String toString() {		
		return title;
	}		
}
