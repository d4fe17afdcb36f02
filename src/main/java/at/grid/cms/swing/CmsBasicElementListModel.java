/*
 * Declares an empty class with no fields or methods.
 */
package at.grid.cms.swing;

public class CmsBasicElementListModel {
}
