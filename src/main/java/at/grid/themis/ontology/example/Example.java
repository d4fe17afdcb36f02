/*
 * Demonstrates three uses of the application's open project: running a location search through the
 * UI filter set to to-do's and printing each record, reading the 'priority' keytable, and creating
 * an observation template that copies an observation's attributes and links a location template.
 */
package at.grid.themis.ontology.example;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;

/**
 * Example-Class for Documentation
 */
public class Example {
    /**
     * The examples work on the application's open project.
     */
    ThemisApplication application = ThemisApplication.getInstance();
    /**
     * Field initialisers run in textual order, so application is already assigned here; swapping
     * the two lines would dereference null.
     */
    ThemisProject project = application.getProject();

    public void exampleFilter() {
        ThemisFilter filter = application.getFilter();

        filter.setTodoFilter();                 // Use the UI-Filter for To-do's

        // Search the filter for Locations, execute search and use the result
        for (DataRecord record: filter.getSearchLocation(true).search().getResult()) {
            System.out.println(record.toString());
        }

    }

    public void exampleKeytable() {
        project.getKeytable("priority").getTable();
    }

    public void exampleTemplate(CmsObservation observation, CmsLocationTemplate template) {
        // The cast relies on createElement returning a CmsObservationTemplate for this name; any
        // other type throws ClassCastException.
        CmsObservationTemplate obstemplate = (CmsObservationTemplate) project.createElement("observationtemplate");

        obstemplate.setAttributes(observation);
        obstemplate.getRelationAttribute("location").add(template.getId());
        obstemplate.save();
    }

}
