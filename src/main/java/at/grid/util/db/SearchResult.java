package at.grid.util.db;

import at.grid.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
* This class represents a SQL result as Java object.
*/
public class SearchResult {

	String sql;

	List<DataRecord> records =  new ArrayList<DataRecord>();
	/**
	 * The cursor is 1-based: 0 means before the first row, and the current record is
	 * records.get(currentRow-1).
	 */
	int currentRow = 0;
	List<String> columns = null;
	List<Integer> columnTypes = null;
	boolean error = false;
	
	/**
	* Creates an empty SearchResult
	* Error is set to true
	*/
	public SearchResult() { 
		// columns and columnTypes stay null here, and records stays empty.
		error = true;
	}
	
	/**
	* Creates a copy of the given SearchResult without data
	*/
	public SearchResult(SearchResult other) { 
		// Only column names and types are copied; no records are copied, error stays false and sql
		// is unset.
		columns = new ArrayList<String>();
		columnTypes = new ArrayList<Integer>();
		int columnCount = other.getColumnCount();
		for (int i=0; i<columnCount; i++) {
			columns.add(other.getColumn(i));
			columnTypes.add(other.getColumnType(i));
		}
	}
	
	/**
	* Builds a search result from a database ResultSet
	*/
	public SearchResult(ResultSet rs) throws SQLException {
		if (rs == null) {
			error = true; 
		}
		else {
			int columnCount = rs.getMetaData().getColumnCount(); 
			columns = new ArrayList<String>();
			columnTypes = new ArrayList<Integer>();
			for (int i=0; i<columnCount; i++) {
				// Labels are lowercased with a fixed locale so that names do not depend on the
				// default locale. getColumnType(String) and hasColumn match exactly, so callers
				// must pass lowercase names.
				columns.add(rs.getMetaData().getColumnLabel(i+1).toLowerCase(Locale.ENGLISH));
				columnTypes.add(rs.getMetaData().getColumnType(i+1));
			}	
	
			// The columns must be filled before this loop, because each DataRecord reads its keys
			// from getColumns().
			while (rs.next()) {
				DataRecord dr = new DataRecord(this, rs);
				records.add(dr);
			}
		}
	}
	
	/**
	 * Adds a column to the result
	 * @param name The name of the new column
	 */
	public void addColumn(String name) {
		// Existing records get "" so that the new column reads as empty. A VARCHAR type is added
		// when column types are present, so columns and columnTypes stay index-aligned.
		columns.add(name);
		if(columnTypes != null) {
			columnTypes.add(java.sql.Types.VARCHAR);
		}
		for (DataRecord r : records) {
			r.add(name, "");
		}
	}

	/**
	 * Adds a column to the result 
	 * @param name The name of the new column
	 * @param type The type of the new column
	 */
	public void addColumn(String name, int type) {
		columns.add(name);
		columnTypes.add(type);
	}

	/**
	 * Adds a record to the result
	 * @param record The new record
	 */
	public void addRecord(DataRecord record) {
		records.add(record);
	}	
	
	/**
	 * Sets the current record to the first row and returns it. 
	 */
	public DataRecord firstRow() {
		if (!isEmpty()) {
			// Resets the cursor, so nextRow() afterwards returns the second record.
			currentRow = 1;
			return records.get(currentRow-1);
		}
		return null;
	}
	
								
	/**
	 * Returns the column at the given index.
	 */
	public String getColumn(int i) {
		return columns.get(i);
	}
	
	/**
	 * Returns the number of columns
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Returns the data type of the column at the given index
	 */
	public int getColumnType(int i) {
		return columnTypes.get(i);
	}

	/**
	 * Returns the data type of the column with the given name
	 */
	public int getColumnType(String name) {
		int index = columns.indexOf(name);
		if (index < 0) {
			return java.sql.Types.OTHER;
		}
		return columnTypes.get(index);
	}
	
	/**
	 * Returns the list of columns of the result
	 */
	public List<String> getColumns() {
		// Returns the internal list, so changes to it change this result.
		return columns;
	}	
		
	/**
	 * Returns a list containing all the result
	 */
	public List<DataRecord> getResult() {
		if (records == null) {
			Util.getLogger(getClass().getName()).log(Level.WARNING, "No result");
			return null;
		}
		return records;
	}
	
	/**
	 * Returns the corresponding sql statement
	 */
	public String getSql() {
		return sql;
	}
	
	/**
	 * Return true if the result has a certain column, otherwise false
	 */
	public boolean hasColumn(String col) {
		return columns.contains(col);
	}

	/**
	 * Returns true if the result is flagged as erroneous
	 */
	public boolean hasError() {
		return error;
	}

	/**
	 * Return true if there is a next row, otherwise false
	 */
	public boolean hasNextRow() {
		// With currentRow equal to size(), the last record has been reached and false is returned.
		return currentRow < this.size();
	}

	/**
	 * Return true if there is a previous row, otherwise false
	 */
	public boolean hasPreviousRow() {
		return currentRow > 1;
	}

	/**
	 * Returns true if the result has no records
	 */
	public boolean isEmpty() {
		return records.isEmpty();
	}
	
	/**
	 * Sets the current to the next row and returns it if it exists 
	 * otherwise returns null.
	 */
	public DataRecord nextRow() {
		if (hasNextRow()) {
			currentRow++;
			return records.get(currentRow-1);
		}
		return null;
	}

	/**
	 * Sets the current record to the previous row and returns it.
	 */
	public DataRecord previousRow() {
		if (hasPreviousRow()) {
			// Example: with currentRow 3, it becomes 2 and records.get(1) is returned.
			currentRow--;
			return records.get(currentRow-1);
		}
		return null;
	}
	
	/**
	 * Sets the corresponding sql statement of the result
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	/**
	 * Returns the number of records in the result
	 */
	public int size() {
		return records.size();
	}

	/**
	 * Returns a string representation of this object
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Number of records : ");
		sb.append(size());
		sb.append("\n");
		for (DataRecord r : this.getResult()) {
			sb.append(r.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
