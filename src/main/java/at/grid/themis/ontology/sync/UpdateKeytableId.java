/*
 * Describes and performs one synchronisation step that moves a keytable option from its WORK id to
 * the master id. The old id is reported as the WORK id and the new one as the master id.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisProject;

public class UpdateKeytableId extends SynchronisationTask {

	private long oldId=-1;
	private long newId=-1;
	private Keytable tbl=null;
	
	public UpdateKeytableId(Keytable t, long oldid, long newid) {
		// The language comes from the current user of the table's application. That application
		// must be a ThemisProject, otherwise the cast throws. getTitle later reads the language
		// from the inherited field.
		super( ((ThemisProject) t.getApplication()).getUser().getCurrentLanguage());
		tbl=t;
		oldId=oldid;
		newId=newid;		
	}

	@Override
	public void execute() {
		tbl.updateId(oldId, newId);		
	}

	@Override
	public String getAction() {
		return "ID der Auswahloption in WORK anpassen";
	}

	@Override
	public int getCategory() {
		return KEYTABLE;
	}

	@Override
	public String getCode() {
		return tbl.getCode();
	}

	@Override
	public long getIdMaster() {
		return newId;
	}

	@Override
	public long getIdWork() {
		return oldId;
	}

	@Override
	public String getTitle() {
		return tbl.getTerm(oldId, language);
	}

}
