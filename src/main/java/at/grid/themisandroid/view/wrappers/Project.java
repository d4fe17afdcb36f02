/*
 * Plain data holder for a project's title, number, customer, info, location, icon, folder and file
 * name. Every String field except folder starts as "", folder starts as null and icon starts as
 * -1, so a default-constructed Project returns these values until its setters are called.
 */
package at.grid.themisandroid.view.wrappers;

/**
 * object representing a Themis Project
 */
public class Project {
    private String projectTitle = "";
    private String projectNumber = "";
    private String customer = "";
    private String info = "";
    private String projectLocation = "";
    private int icon = -1;
    private String folder = null;
    private String filename="";

    /**
     * Keeps all field defaults.
     */
    public Project() {
    }

    /**
     * The file name is taken from the title; later calls to setTitle do not change it.
     */
    public Project(String title, String number, String client, String info, String location, int icon, String folder) {
        this.projectTitle = title;
        this.filename = title;
        this.projectNumber = number;
        this.customer = client;
        this.info = info;
        this.projectLocation = location;
        this.icon = icon;
        this.folder = folder;
    }

    public String getCustomer() {
        return customer;
    }

    public String getFilename() {
        return filename;
    }

    public String getFolder() {
        return folder;
    }

    public int getIcon() {
        return icon;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Backed by the projectLocation field.
     */
    public String getLocation() {
        return projectLocation;
    }

    public String getNumber() {
        return projectNumber;
    }

    public String getTitle() {
        return projectTitle;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLocation(String location) {
        this.projectLocation = location;
    }

    public void setNumber(String number) {
        this.projectNumber = number;
    }

    public void setTitle(String title) {
        this.projectTitle = title;
    }
}
