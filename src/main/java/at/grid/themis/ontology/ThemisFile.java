/*
 * Wraps a file or folder together with a display name and records, when created, whether it is a
 * THEMIS project folder. It lazily loads statistics.properties from inside that folder to supply a
 * project title. Equality and hashing use the absolute path, while ordering uses File.compareTo on
 * the stored file.
 */
package at.grid.themis.ontology;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class stores files used in THEMIS projects.
 *
 */
public class ThemisFile implements Comparable<ThemisFile> {

    File file;
    String name;
    Properties properties = null;
    boolean project;

    public ThemisFile(File file) {
        this.file = file;
        this.name = file.getName();
        this.project = ThemisProject.isProjectFolder(file);
    }

    public ThemisFile(File file, String name) {
        this.file = file;
        this.name = name;
        this.project = ThemisProject.isProjectFolder(file);
    }

    @Override
    public int compareTo(ThemisFile other) {
        return file.compareTo(other.file);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        final ThemisFile objFile = (ThemisFile) obj;
        // The identity check also treats two null files as equal.
        if (file == objFile.file) {
            return true;
        } else if (file == null || objFile.file == null) {
            return false;
        } else {
            return file.getAbsolutePath().equals(objFile.file.getAbsolutePath());
        }
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.getAbsolutePath().hashCode();
    }

    public File getFile() {
        return file;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isProject() {
        return project;
    }

    /**
     * Always replaces the properties with a new object, so a missing or unreadable file leaves
     * them empty rather than null. Read errors are logged and not rethrown.
     */
    public void loadProperties() {
        File propFile = new File(file, "statistics.properties");
        properties = new Properties();
        if (propFile.isFile()) {
            try (FileReader reader = new FileReader(propFile)) {
                properties.load(reader);
            } catch (IOException ex) {
                Logger.getLogger(ThemisFile.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Falls back to the file's own name when 'project.title' is absent or empty. The properties
     * are loaded only on the first call.
     */
    public String loadTitle() {
        if (properties == null) {
            loadProperties();
        }
        String propertyName = properties.getProperty("project.title", file.getName());
        if ("".equals(propertyName)) {
            propertyName = file.getName();
        }
        return propertyName;
    }

    @Override
    public String toString() {
        return name;
    }

}
