/*
 * Models a group element that restricts access to data; a group may sit under one parent group.
 * getSpecification builds the XML description of its attributes, including the editors section
 * only when the application supports workflow. Before saving, the parent group is resolved from
 * the parentgroup relation, and the pathid and pathname attributes are recomputed from it. They
 * are also recomputed after creation and whenever setParentGroup is called.
 */
package at.grid.cms.element;

import org.jdom.Element;

/**
 * Coumputer representation of a group which is the minimal unit which is used
 * for restricting access to cms-data. Every user can at least be member of one
 * group and can have also access to associated parentgroups.
 *
 * @see CmsElement
 */
public class CmsGroup extends CmsElement {

    /**
     * Cached parent, reset and re-resolved from the parentgroup relation in preSave. updatePaths
     * reads it, so it must be current before paths are built.
     */
    CmsGroup parentGroup = null;

    /**
     * Superadmins get every permission. For other users, types 1 and 3 are granted, while type 2
     * and any other value are refused.
     */
    @Override
    public boolean checkPermission(int type) {

        if (this.getCurrentUser().isSuperadmin()) {
            return true;
        } else if (type == 1) {
            return true;
        } else if (type == 2) {
            return false;
        } else if (type == 3) {
            return true;
        } else {
            return false;
        }
    }

    public CmsGroup getParentGroup() {
        return this.parentGroup;
    }

    /**
     * Return the specification-element about the structure of a group.
     */
    @Override
    public Element getSpecification() {
        Element elementSpecification;
        Element attributeSpecification;

        // elementtype specification attributes

        elementSpecification = new Element("elementtype");
        // Declares the group type with its class, code and table, and names groupname and
        // description as the attributes used for title and summary.
        elementSpecification.setAttribute("class", "at.grid.cms.element.CmsGroup").setAttribute("code", "group").setAttribute("table", "tdtagroup").setAttribute("title", "groupname").setAttribute("summary", "description");

        // specification group info
        attributeSpecification = new Element("attribute");
        // Each section header reuses the code s_info and differs only by its group value, which
        // ties the following attributes to that section.
        attributeSpecification.setAttribute("code", "s_info").setAttribute("type", "section").setAttribute("group", "info");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "groupname").setAttribute("type", "text").setAttribute("size", "40").setAttribute("field", "groupname").setAttribute("group", "info").setAttribute("required", "true");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "description").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "description").setAttribute("group", "info");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "parentgroup").setAttribute("type", "relation").setAttribute("relationcode", "parentgroup").setAttribute("elementcodes", "group").setAttribute("single", "yes").setAttribute("field", "parentgroup").setAttribute("group", "info");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        // pathname and pathid are hidden; updatePaths fills them rather than the user.
        attributeSpecification.setAttribute("code", "pathname").setAttribute("type", "textarea").setAttribute("field", "pathname").setAttribute("hidden", "true").setAttribute("group", "info");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "pathid").setAttribute("type", "textarea").setAttribute("field", "pathid").setAttribute("hidden", "true").setAttribute("group", "info");
        elementSpecification.addContent(attributeSpecification);

        // specification view administration permissions
        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "s_info").setAttribute("type", "section").setAttribute("group", "admins");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        // The user relations here and in the sections below are all marked inverse and differ only
        // in relation code and section group.
        attributeSpecification.setAttribute("code", "admins").setAttribute("type", "relation").setAttribute("inverse", "true").setAttribute("relationcode", "groupadmin").setAttribute("elementcodes", "user").setAttribute("group", "admins");
        elementSpecification.addContent(attributeSpecification);

        // specification view editor permissions
        if (getApplication().supportWorkflow()) {
            attributeSpecification = new Element("attribute");
            attributeSpecification.setAttribute("code", "s_info").setAttribute("type", "section").setAttribute("group", "editors");
            elementSpecification.addContent(attributeSpecification);

            attributeSpecification = new Element("attribute");
            attributeSpecification.setAttribute("code", "editors").setAttribute("type", "relation").setAttribute("inverse", "true").setAttribute("relationcode", "groupeditor").setAttribute("elementcodes", "user").setAttribute("group", "editors");
            elementSpecification.addContent(attributeSpecification);
        }

        // specification view author permissions
        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "s_info").setAttribute("type", "section").setAttribute("group", "authors");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "authors").setAttribute("type", "relation").setAttribute("inverse", "true").setAttribute("relationcode", "groupauthor").setAttribute("elementcodes", "user").setAttribute("group", "authors");
        elementSpecification.addContent(attributeSpecification);

        // specification view guest permissions
        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "s_info").setAttribute("type", "section").setAttribute("group", "guests");
        elementSpecification.addContent(attributeSpecification);

        attributeSpecification = new Element("attribute");
        attributeSpecification.setAttribute("code", "guests").setAttribute("type", "relation").setAttribute("inverse", "true").setAttribute("relationcode", "groupguest").setAttribute("elementcodes", "user").setAttribute("group", "guests");
        elementSpecification.addContent(attributeSpecification);

        return elementSpecification;
    }

    @Override
    protected void postCreate() {
        this.updatePaths();
    }

    @Override
    protected void preSave() {

        // Cleared first, so that removing the parent relation also drops the parent from the
        // computed paths.
        this.parentGroup = null;
        if (this.getRelationAttribute("parentgroup").size() > 0) {
            // Only the first related group is used, and it is loaded as a full element.
            this.parentGroup = (CmsGroup) this.getRelationAttribute("parentgroup").getFirstElement().getElement();
        }

        updatePaths();
    }

    /**
     * Builds pathid as the parent's pathid plus this id and a dot, and pathname as the parent's
     * pathname, " / " and this groupname. For example, root group 3 named Staff gets "3." and
     * "Staff", and its child 7 named Sales gets "3.7." and "Staff / Sales". The parent's own paths
     * must already be set.
     */
    protected void updatePaths() {     
        String pathname = "";
        if (this.getParentGroup() == null) {
            setAttributeValue("pathid", Long.toString(this.getId()) + ".");
            pathname = this.getAttributeValue("groupname");
        } else {
            String pathid = this.getParentGroup().getAttributeValue("pathid");
            pathname = this.getParentGroup().getAttributeValue("pathname");

            setAttributeValue("pathid", pathid + Long.toString(this.getId()) + ".");
            pathname = pathname + " / " + this.getAttributeValue("groupname");
        }

        setAttributeValue("pathname", pathname);
    }

    /**
     * Turns this object into the placeholder group with id -1 and the name anonymous, without
     * saving it.
     */
    public void setAnonymous() {
        this.setId(-1);
        this.setAttributeValue("groupname", "anonymous");
        this.setAttributeValue("description", "");
    }

    /**
     * Adds the group to the parentgroup relation, caches it, and rebuilds the paths at once
     * instead of waiting for preSave.
     */
    public void setParentGroup(CmsGroup group) {
        this.getRelationAttribute("parentgroup").add(group);

        this.parentGroup = group;
        this.updatePaths();
    }
}
