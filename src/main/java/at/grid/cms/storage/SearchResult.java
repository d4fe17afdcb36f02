package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.swing.CmsBasicElement;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Class that represents a search result in the CMS.
 * 
 */
public class SearchResult {

	/** The list of records. */
	List<DataRecord> records = new ArrayList<DataRecord>();
	
	/** The row cursor. */
	int cursor = 0;

	/** The columns. */
	List<String> columns = new ArrayList<String>();
	
	/** The column types. */
	List<Integer> columnTypes = null;
	
	/** The generated sql. */
	String sql;

	/** The field containing the entityId  */
	String idColumn = "meta_id";

	/** Flag that indicates if an error has occured */
	boolean error = false;

	/** The user for which this SearchResult is done */
	CmsUser user = null;

    /** The active Application **/
    CmsApplication application;

	/**
	 * Instantiates a new searchresult with error parameter set to true.
	 */
	public SearchResult()  {
		super();
		records = new ArrayList<DataRecord>();
		this.cursor = 0;
		columns = new ArrayList<String>();
		columnTypes = null;
		idColumn = "meta_id";
		error = false;
		user = null;
		// An error result has no rows, and columnTypes stays null. Because of that, getColumnType
		// and addColumn(String, int) throw NullPointerException on it.
		error = true;
	}

	/**
	 * Instantiates empty searchresult with identical column structure.
	 * 
	 * @param result the result
	 */
	public SearchResult(SearchResult result) {
		// Copies column names and types only. Records, sql, idColumn, user and application are not
		// taken over.
		super();
		records = new ArrayList<DataRecord>();
		this.cursor = 0;
		columns = new ArrayList<String>();
		columnTypes = null;
		idColumn = "meta_id";
		error = false;
		user = null;
		
		// initialize columns
		columns = new ArrayList<String>();
		columnTypes = new ArrayList<Integer>();
		int count = result.getColumnCount();
		for (int c = 0; c < count; c++) {
			columns.add(result.getColumn(c));
			columnTypes.add(result.getColumnType(c));
		}
	}
	

	/**
	 * Instantiates a new search result with a simple SQL ResultSet.
	 * 
	 * @param rs the sql result set
	 * @throws SQLException the SQL exception
	 */
	public SearchResult (ResultSet rs, CmsApplication application) throws SQLException {
        // Delegates with no user.
        this(rs, null, application);
	}

	/**
	 * Instantiates a new search result with a simple SQL ResultSet and a {@link at.grid.cms.element.CmsUser}
	 *
	 * @param rs the sql result set
	 * @throws SQLException the SQL exception
	 */
	public SearchResult (ResultSet rs, CmsUser user, CmsApplication application) throws SQLException {
		super();
		records = new ArrayList<DataRecord>();
		this.cursor = 0;
		columns = new ArrayList<String>();
		columnTypes = null;
		idColumn = "meta_id";
		error = false;
		this.user = null;

        this.application = application;
		this.user = user;
		
		// A null ResultSet yields an empty result flagged as error, with columnTypes still null.
		if(rs == null) {
			this.error = true;
			return;
		}
		
		// initialize columns
		ResultSetMetaData meta  = rs.getMetaData();
		int count = meta.getColumnCount();
		columns = new ArrayList<String>();
		columnTypes = new ArrayList<Integer>();
		for (int i=0; i<count; i++) {
			// JDBC columns are 1-based while the lists are 0-based. Labels are lower-cased with
			// Locale.ENGLISH, so name lookups such as "meta_id" do not depend on the database's
			// case or the default locale.
			columns.add(rs.getMetaData().getColumnLabel(i+1).toLowerCase(Locale.ENGLISH));
			columnTypes.add(rs.getMetaData().getColumnType(i + 1));
		}
		// Reads the ResultSet to its end. This constructor does not close it.
		while(rs.next()) {
			DataRecord record = new DataRecord(this, rs);
			records.add(record);
		}
	}


    protected CmsApplication getApplication() {
        return this.application;
    }


	/**
	 * Adds a new column to the output. 
	 * Adds for each record a new field with value "".
	 * Adds this new field to the columns of the result
	 * 
	 * @param fieldName the field name
	 */
	public void addColumn(String fieldName) {
		// Every existing record gets an empty-string value. A VARCHAR type is added when column
		// types are present, so columns and columnTypes stay index-aligned.
		columns.add(fieldName);
		if(columnTypes != null) {
			columnTypes.add(java.sql.Types.VARCHAR);
		}
		for(DataRecord record : records) {
			record.add(fieldName, "");
		}
	}

	/**
	 * Adds a new column to the output. 
	 * Do not change the records itself.
	 * Add just the field name to the columns.
	 * 
	 * @param fieldName the field name
	 * @param fieldType the Type
	 */
	public void addColumn(String fieldName, int fieldType) {
		// Records are left unchanged, so existing rows have no value for this field.
		columns.add(fieldName);
		columnTypes.add(fieldType);
	}

	/**
	 * Adds the record.
	 *
	 * @param record the record
	 */
	public void addRecord(DataRecord record) {
		records.add(record);
	}

	/**
	 * Return the first row in this search result.
	 * 
	 * @return the first row
	 */
	public DataRecord firstRow() {
		if(!isEmpty()) {
			// Resets the cursor to 1, so a following nextRow returns the second row.
			cursor = 1;
			return records.get(cursor-1);
		} else {
			return null;
		}
	}


    /**
	 * Gets the column name.
	 * 
	 * @param i the i
	 * @return the column 
	 */
	public String getColumn(int i) {
		return this.columns.get(i);
	}

    /**
     * Returns the number of columns returned from the sql query
     * @return Number of columns
     */
    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * Return the {@see Types} of the column
     * @param i
     * @return SQL Type {@see Types}
     */
    public int getColumnType(int i) {
        return this.columnTypes.get(i);
    }

	/**
	 * Return the {@see Types} of the column columnName
	 * @param columnName
	 * @return SQL Type {@see Types}
	 */
	public int getColumnType(String columnName) {
		// The name must match the lower-cased label. An unknown name gives Types.OTHER rather than
		// an exception.
		int i = columns.indexOf(columnName);

		if(i<0) return java.sql.Types.OTHER;

		return this.columnTypes.get(i);
	}

	/**
	 * Gets the columns.
	 * 
	 * @return the columns
	 */
	public List<String> getColumns() {
		// Returns the live list, so changes made by the caller alter this result.
		return columns;
	}


	/**
	 * Returns a list of all distinct id's occurring in this Resultset.
	 * Uses the internal defined idColumn.
	 * 
	 * @return The complete result as a list of Long
	 */
	public ArrayList<Long> getDistinctResultIds() {
		// Keeps ids in first-seen order. The contains check makes this quadratic in the number of
		// rows. A value Long.parseLong cannot read throws NumberFormatException.
		ArrayList<Long> ids = new ArrayList<Long>();
		if(this.records==null) {
			return ids;
		}
		// A missing id column gives an empty list, not an error.
		if(!this.hasColumn(this.idColumn)) {
			return ids;
		}
		Long id;
		for(DataRecord record : records) {
			id = Long.parseLong(record.get(this.idColumn));
			if(!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Returns the complete result as a list of records
	 * 
	 * @return The complete result as a list of records
	 */
	public List<DataRecord> getResult() {
		if(this.records==null) {
		    getApplication().getLogger().log(Level.WARNING, "No result");
			return null;
		} else {
			return this.records;
		}
	}
	
	
	/**
	 * Returns the complete result transformed in a list of CmsBasicElements
	 * 
	 * @return The complete result transformed in a list of CmsBasicElements
	 */
	public ArrayList<CmsBasicElement> getResultAsBasicElements() {
		ArrayList<CmsBasicElement> resultList = new ArrayList<CmsBasicElement>();
		DataRecord record;
		
		for (Iterator<DataRecord> i = getResult().iterator(); i.hasNext();) {
			record = i.next();
			CmsBasicElement element = new CmsBasicElement(record);
			resultList.add(element);
		}
		return resultList;
	}


	/**
	 * Returns the complete result transformed in a list of CmsElementSummary objects
	 * 
	 * @return The complete result transformed in a list of CmsElementSummary objects
	 */
	public ArrayList<CmsElementSummary> getResultAsElementSummary()	{
		ArrayList<CmsElementSummary> resultList = new ArrayList<CmsElementSummary>();
		DataRecord record;
		for (Iterator<DataRecord> i = getResult().iterator(); i.hasNext();) {
			record = i.next();
			CmsElementSummary summary = new CmsElementSummary( application, record, user);
			resultList.add(summary);
		}
		return resultList;
	}

	/**
	 * Returns a list of all id's occurring in this Resultset.
	 * Uses the internal defined idColumn.
	 * 
	 * @return The complete result as a list of Long
	 */
	public ArrayList<Long> getResultIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		if(this.records==null) {
			return ids;
		}
		if(!this.hasColumn(this.idColumn)) {
			return ids;
		}
		for(DataRecord record : records) {
			// Duplicates are kept, in row order.
			ids.add(Long.parseLong(record.get(this.idColumn)));
		}
		return ids;
	}

	/**
	 * Gets the sql string.
	 * 
	 * @return the sql
	 */
	public String getSql() {
		return this.sql;
	}

	/**
	 * Checks for column.
	 *
	 * @param column the column
	 * @return true, if successful
	 */
	public boolean hasColumn(String column) {
		return columns.contains(column);
	}

	/**
	 * Checks if the SearchResult has an error.
	 *
	 * @return true, if successful
	 */
	public boolean hasError() {
		return error;
	}

	/**
	 * Checks for next row.
	 * 
	 * @return true if next row
	 */
	public boolean hasNextRow() {
		// Example: size 3 and cursor 3 give false, because the last row was already returned.
		return cursor<size();
	}

	/**
	 * Checks for previous row.
	 * 
	 * @return true if previous row
	 */
	public boolean hasPreviousRow() {
		// previousRow reads index cursor-2 after decrementing, so it needs cursor of at least 2.
		return cursor>1;
	}

	/**
	 * Checks if is empty.
	 * 
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		return records.isEmpty();
	}
	
	/**
	 * Get the next row.
	 * 
	 * @return the next row
	 */
	public DataRecord nextRow() {
		if(hasNextRow()) {
			// Increments before reading, e.g. cursor 0 becomes 1 and returns records[0].
			cursor++;
			return records.get(cursor-1);
		} else {
			return null;
		}
	}
	
	/**
	 * Get the previous row.
	 * 
	 * @return the previous row
	 */
	public DataRecord previousRow() {
		if(hasPreviousRow()) {
			// Example: cursor 3 becomes 2 and returns records[1], the row before the one last
			// returned.
			cursor--;
			return records.get(cursor-1);
		} else {
			return null;
		}
	}

	/**
	 * Sets the columnName of the resultSet, where 
	 * there are the unique Id, related to the element.
	 * Needed for getResultIds().
	 * 
	 * @param columnName the columnName of the resultSet, where there are the unique Id, related to the element
	 */
	public void setIdColumn(String columnName) {
		// Used by getResultIds and getDistinctResultIds. For query results the name must match the
		// lower-cased label.
		this.idColumn = columnName;
	}
	
	/**
	 * Sets the sql string for this search result.
	 * 
	 * @param str the new sql
	 */
	public void setSql(String str) {
		this.sql = str;
	}
	
	/**
	 * Sets the user for which this SearchResult is done.
	 * 
	 * @param user the new user
	 */
	public void setUser(CmsUser user) {
		this.user = user;
	}
	
	/**
	 * Size.
	 * 
	 * @return the size of this search result
	 */
	public int size() {
		return records.size();
	}
	
	/**
	 * To string.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("Number of records : "+size());
		buff.append("\n");
		for(DataRecord record : getResult()) {
			buff.append(record.toString());
			buff.append("\n");
		}
		return buff.toString();
	}
}
