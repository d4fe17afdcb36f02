/*
 * Re-saves a single observation. execute loads the element with the observation's id from the
 * master project, as that project's user, and saves the loaded copy, so what is written comes from
 * master and not from the held element. The held element only feeds the descriptive getters.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;

public class UpdateObservation extends SynchronisationTask {

	private CmsElement obs=null;
	private ThemisProject master=null;
	
	public UpdateObservation(ThemisProject m,CmsElement e) {
		super(m.getUser().getCurrentLanguage());
		master=m;
		obs=e;
	}

	@Override
	public void execute() {
		CmsElement obsm=master.loadElement(obs.getId(), master.getUser());
		obsm.save();		
	}

	@Override
	public String getAction() {
		return "Beobachtung aktualisieren und neu speichern";
	}

	@Override
	public int getCategory() {
		return ELEMENT;
	}

	@Override
	public String getCode() {
		return obs.getElementcode();
	}

	@Override
	public long getIdMaster() {
		return obs.getId();
	}

	@Override
	public long getIdWork() {
		// There is no separate WORK-side id for this step, so -1 is reported.
		return -1;
	}

	@Override
	public String getTitle() {
		return obs.getTitle() + ( obs.isTrash() ? " [DELETED]" : "") ;
	}

}
