/*
 * A named list of ThemisFile project entries; toString shows the name, which defaults to '-'.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;

/**
 * This class manages lists of THEMIS projects.
 * 
 */
public class ThemisProjectList {
    String name = "-";
    ArrayList<ThemisFile> projects = new ArrayList<>();
    
    public void addProject(ThemisFile file) {
        projects.add(file);
    }
    
    public ArrayList<ThemisFile> getProjects() {
        // Returns the list itself, so changes made by callers alter it directly.
        return projects;
    }
    
    public void save() {
        
    }

    @Override
    public String toString() {
        return name;
    }
    
    
}
