/*
 * Declares an interface with no methods, so implementing it adds no behaviour.
 */
package at.grid.themis.ontology.action;

public interface GeometryActionListener {
}
