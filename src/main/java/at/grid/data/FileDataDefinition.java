package at.grid.data;

import java.util.Date;
import java.util.Vector;

/**
 * listKey and listType are parallel lists: the key at idx belongs to the type at the same idx, so
 * both must change together.
 */
public class FileDataDefinition {
    /**

    Contains the field names keys of the database or file for data series,
    i.e. records consisting of the name of the field containing the table,
    the name of the field containing the date, the field names of the value,
    different data types are possible.

    @member keyTable the name of the field containing the name of the table
    @member keyDate the key containing the date of the data value
    @member listKey names of value columns that should be read
    @member listType codes for the types of the values
    @member fromDate start date for filtering data
    @member toDate end date for filtering data

    */

    public String keyTable;
    public String keyDate;
    private Vector<String> listKey;
    private Vector<Integer> listType;
    public Date fromDate;
    public Date toDate;

    public FileDataDefinition() {
	this("", "", null, null);
    }

    public FileDataDefinition(String tKey, String dKey, Date frDate, Date tDate) {
	keyTable = tKey;
	keyDate  = dKey;
	// The dates are copied, so later changes to the caller's Date objects do not affect this
	// definition. Null stays null.
	fromDate = (frDate == null) ? null : new Date(frDate.getTime());
	toDate   = (tDate == null) ? null : new Date(tDate.getTime());
	listKey   = new Vector<String> (3, 3);
	listType  = new Vector<Integer> (3, 3);
    }

    /**

    Adds the given value defition to the list. Data can be added in any order.
    Multiple definitions of the same value type are forbidden
    and result in a data exception.

    @param valueDef column definition of value
    @param valueType  type of the column
    @exception DoubleDefinitionException data type already defined
    */

    public void addData(String valueDef, int valueType) throws DoubleDefinitionException {
	// Duplicates are checked by type only. The same column key may appear under different types.
	for (int i = 0; i < listType.size(); i++) {
	    if (getValueType(i) == valueType) {
		throw new DoubleDefinitionException("Data type already in list");
	    }
	}
	listKey.addElement(valueDef);
	listType.addElement(new Integer(valueType));
    }

    /**

    Returns the number of data value columns found in this file definition

    */
    public int getNoOfData() {
	return listKey.size();
    }

    /**

    Returns data column definition at index position idx.

    @param idx index of value
    */

    public String getValueDef(int idx) {
	return listKey.elementAt(idx);
    }

    /**

    Return the type of the 'idx'-th column

    @param idx index of column

    */

    public int getValueType(int idx) {
	return listType.elementAt(idx).intValue();
    }

    /**

    Adds a value to the data list. If the valueType already exists the current
    value definition will be replaces, i.e. existing data type definition is
    overwritten. If you want to check for duplicate definitions the method
    addData can be used instead.

    @param valueDef column definition of value
    @param valueType type of the column
    */

    public void setData(String valueDef, int valueType) throws DoubleDefinitionException {
	int idx = -1;
	// Stops at the first match. addData allows each type only once, so there is at most one match.
	for (int i = 0; i < listType.size() && idx < 0; i++) {
	    if (getValueType(i) == valueType) {
		idx = i;
	    }
	}
	if (idx < 0) {
	    // A new type goes through addData, which appends it at the end.
	    addData(valueDef, valueType);
	} else {
	    // Replacing keeps the position, so the indices of other columns stay valid.
	    listKey.setElementAt(valueDef, idx);
	    listType.setElementAt(new Integer(valueType), idx);
	}
    }

}
