/*
 * Pairs a text label with an integer code for DataType's lookup lists.
 */
package at.grid.data;

class DataTypeElement {
    String label;
    int type;
    DataTypeElement(String _label, int _type) {
	label = _label;
	type  = _type;
    }
}
