/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package at.grid.themis.ontology.archive;

public class ThemisImportElement {
}
