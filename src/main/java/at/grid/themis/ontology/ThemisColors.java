package at.grid.themis.ontology;

import at.grid.themis.ontology.element.CmsObservation;

/**
 * This class manages to determine colours for the essential entities.
 *
 */
public class ThemisColors {
    /**
     * This method returns the level for an observation. It can be interpreted as 
     * follows:<br>
     * 0: OK, 1: due soon, 2: overdue
     * 
     * @param typeId  Observation type
     * @param controlledInCurrentEvent  true if the observation was controlled in the current event
     * @param done  true if the observation was already done
     * @param dueSoon  true is the observation is due soon
     * @param overdue  true if the observation is overdue
     * @return  value 0, 1, or 2
     */
    static public int getObservationColorLevel(int typeId, boolean controlledInCurrentEvent, boolean done, boolean dueSoon, boolean overdue) {
        // Controlled, type 3 or done observations are OK before any date check. Overdue outranks
        // due soon.
        if (controlledInCurrentEvent || typeId == CmsObservation.TYPE_INFO || done) {
            return 0;
        } else if (overdue) {
            return 2;
        } else if (dueSoon) {
            return 1;
        } else {
            return 0;
        }
    }
}
