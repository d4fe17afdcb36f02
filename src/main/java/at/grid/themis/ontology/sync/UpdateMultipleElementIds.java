/*
 * Shifts every element id above a threshold by a fixed delta inside the project's data storage. It
 * then moves each column that refers to element ids by the same amount and resets the idelement
 * sequence. The threshold and delta are fixed at construction and also feed the descriptive
 * getters.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisProject;

public class UpdateMultipleElementIds extends SynchronisationTask {

	private long minimumId=-1;
	private long delta=-1;
	private ThemisProject project=null;
	
	public UpdateMultipleElementIds(ThemisProject p,long minid, long delta) {
		super(p.getUser().getCurrentLanguage());
		project=p;
		minimumId=minid;
		this.delta=delta;
		
	}

	@Override
	public void execute() {
		// shift from the highest id downwards so no shifted id collides with one not yet shifted
		for(DataRecord r:project.getDatastorage().executeQuery("SELECT idelement AS id FROM tdtaelement WHERE idelement > "+minimumId+" ORDER BY idelement DESC",true).getResult()) {
			// Each row is updated by its own statement keyed on its current id, so the descending
			// order of the query decides which id is written first. With minimumId 10 and delta 5,
			// row 12 becomes 17 before row 11 becomes 16.
			project.getDatastorage().executeUpdate("UPDATE tdtaElement SET idelement = idelement + "+delta+" WHERE idelement = "+r.getLong("id"),true);
		}
		// The reference columns use the same strict threshold as the element rows. A reference
		// equal to minimumId therefore stays untouched, just like the element it points to.
		project.getDatastorage().executeUpdate("UPDATE tdtaEleProject SET projectid = projectid + "+delta+" WHERE projectid > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaElePlan SET calibplanfile = calibplanfile + "+delta+" WHERE calibplanfile > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaElePlan SET currentplanfile = currentplanfile + "+delta+" WHERE currentplanfile > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET idplan = idplan + "+delta+" WHERE idplan > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET idbuilding = idbuilding + "+delta+" WHERE idbuilding > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET templateid = templateid + "+delta+" WHERE templateid > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET templateid = templateid + "+delta+" WHERE templateid > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLog SET observationid = observationid + "+delta+" WHERE observationid > "+minimumId,true);
		project.getDatastorage().executeUpdate("UPDATE tdtaEleLog SET eventid = eventid + "+delta+" WHERE eventid > "+minimumId,true);				
		// new elements of the project continue above the moved ids
		project.getDatastorage().setSequenceValue("idelement", project.getLastElementId() + 1);
	}

	@Override
	public String getAction() {
		return "Element-IDs anpassen: Um "+delta+" erh\u00f6hen";
	}

	@Override
	public int getCategory() {
		return ELEMENT;
	}

	@Override
	public String getCode() {
		return "divers";
	}

	@Override
	public long getIdMaster() {
		// Reports a derived id rather than a stored one. minimumId 100 and delta 50 give 150,
		// although the first element actually moved is 101, which becomes 151.
		return minimumId + delta;
	}

	@Override
	public long getIdWork() {
		return minimumId;
	}

	@Override
	public String getTitle() {
		return "";
	}

}
