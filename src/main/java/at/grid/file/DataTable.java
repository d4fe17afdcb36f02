/*
 * Holds a named table of string cells whose column titles are defined up front or taken from the
 * first line read. readTable pulls rows from a FileLineAccess, switching its delimiter to the
 * column separator while reading, and stores each row's tokens as one array. The typed getters all
 * go through getString and parse the cell on demand. Column titles are resolved by getColumnIndex
 * under the case rule chosen at construction.
 */
package at.grid.file;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Used to read data tables from files
 */
public class DataTable {
    private String[] lineVal;
    /**
     * Only getFirstRow consults this flag.
     */
    private boolean strict = true;                // true= exceptions for unknown columns; false= return -1 instead
    private Vector<String>   columnDef;           // holds the keywords of the table columns
    private Vector<String[]> tableLine;           // holds the table lines, one value array per row
    private String tableName;
    private String columnSeparator;
    private String dateFormat;
    private String dateTimeFormat;
    private boolean matchCase;

    /**
     * Creates a new instance of DataTable
     */
    public DataTable() {
        // Default separators are space, tab, comma and semicolon; FileLineAccess drops delimiter
        // tokens, so a run of them such as ", " yields no empty cell.
        this("", " \t,;", false);
    }

    public DataTable(String name) {
        this(name, " \t,;", false);
    }

    public DataTable(String name, String delimiters, boolean matchCase) {
        // The vectors start at 5 columns and 50 rows and grow by the same steps.
        columnDef = new Vector<String>(5, 5);
        tableLine = new Vector<String[]>(50, 50);
        tableName = new String(name);
        columnSeparator = new String(delimiters);
        dateFormat = new String("dd.MM.yyyy");     // the default date format
        dateTimeFormat = new String("dd.MM.yyyy-HH:mm");      // the default date-time format
        this.matchCase = matchCase;
    }

    public DataTable(String name, boolean matchCase) {
        this(name, " \t,;", matchCase);
    }


    // ---- Methodes ----
    public void addColumn(String title) {
        columnDef.addElement(new String(title));
    }

    public void addColumn(String[] title) {
        for (int i = 0; i < title.length; i++)
            addColumn(title[i]);
    }

    public String getColumnDef(int pos) {
        if ((pos < 0) || (pos >= columnDef.size())) {
            throw new IllegalArgumentException("Invalid column index for data table " + tableName);
        }
        // Unlike getColumnDef(), this lowercases the title when matching is case-insensitive, so a
        // column added as "Height" comes back as "height".
        if (matchCase) {
            return columnDef.elementAt(pos);
        } else {
            return columnDef.elementAt(pos).toLowerCase();
        }
    }

    public String[] getColumnDef() {
        String[] tmp = new String[columnDef.size()];
        return columnDef.toArray(tmp);
    }

    public int getColumnIndex(String title) {
        // Linear scan returning the first match, so with duplicate titles the later ones are never
        // found; -1 means no match. Without matchCase both sides are lowercased, e.g. "X" finds a
        // column added as "x".
        for (int i = 0; i < columnDef.size(); i++) {
            if (matchCase) {
                if (columnDef.elementAt(i).equals(title)) {
                    return i;
                }
            } else {
                if (columnDef.elementAt(i).toLowerCase().equals(title.toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public java.util.Date getDate(int colPos, int rowPos, TimeZone tz) throws java.text.ParseException {
        // A new SimpleDateFormat is built on each call from the current dateFormat, so
        // setDateFormat affects later calls; a cell not matching the pattern throws
        // ParseException.
        SimpleDateFormat df = new java.text.SimpleDateFormat(dateFormat);
        df.setTimeZone(tz);
        return df.parse(getString(colPos, rowPos));
    }

    public java.util.Date getDate(String colTitle, int rowPos, TimeZone tz) throws java.text.ParseException {
        return getDate(getColumnIndex(colTitle), rowPos, tz);
    }

    public java.util.Date getDateTime(int colPos, int rowPos) throws java.text.ParseException {
        SimpleDateFormat df = new java.text.SimpleDateFormat(dateTimeFormat);
        // Unlike getDate, the zone here is fixed to GMT+1 rather than supplied by the caller.
        df.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        return df.parse(getString(colPos, rowPos));
    }

    public java.util.Date getDateTime(String colTitle, int rowPos) throws java.text.ParseException {
        return (getDateTime(getColumnIndex(colTitle), rowPos));
    }

    public double getDouble(int colPos, int rowPos) {
        String tmp = getString(colPos, rowPos);
        // A dash or any case of "nan" marks a missing value and yields NaN; anything else goes to
        // Double.parseDouble, so "3.5" gives 3.5 and a text cell throws NumberFormatException.
        if (tmp.equals("-") || tmp.toLowerCase().equals("nan"))
            return Double.NaN;
        else
            return Double.parseDouble(tmp);
    }

    public double getDouble(String colTitle, int rowPos) {
        int colPos = getColumnIndex(colTitle);
        if (colPos < 0)
            throw new IllegalArgumentException("Unknown column '" + colTitle + "'");
        return getDouble(colPos, rowPos);
    }

    /**
     * Finds the first row where the de given column has the choosen value. If value isn't found, -1 will be
     * returned.
     * If strict mode is enabled, exception will be thrown if column is unknown
     *
     * @param colTitle Name of the column
     * @param value    Value of the column that should be searched for
     * @return Row number in data table
     */
    public int getFirstRow(String colTitle, int value) throws Exception {
        int colPos = getColumnIndex(colTitle);
        if (colPos < 0) {
            if (strict) {
                throw new Exception("Unknown column: " + colTitle);
            } else {
                return -1;
            }
        }
        // Each cell is parsed with getInteger, so a non-integer cell met before a match throws
        // NumberFormatException; with column values 4, 7, 7 and value 7 the result is row 1.
        for (int row = 0; row < getNoOfRows(); row++) {
            if (value == getInteger(colPos, row)) {
                return row;
            }
        }
        return -1; // nothing found
    }

    public int getInteger(int colPos, int rowPos) {
        return Integer.parseInt(getString(colPos, rowPos));
    }

    public int getInteger(String colTitle, int rowPos) {
        int colPos = getColumnIndex(colTitle);
        return getInteger(colPos, rowPos);
    }

    public int getJulianDay(int colPos, int rowPos, TimeZone tz) throws java.text.ParseException {
        return at.grid.util.Util.dateToJulDay(getDate(colPos, rowPos, tz));
    }

    public int getJulianDay(String colTitle, int rowPos, TimeZone tz) throws java.text.ParseException {
        return getJulianDay(getColumnIndex(colTitle), rowPos, tz);
    }

    public long getLong(int colPos, int rowPos) {
        return Long.parseLong(getString(colPos, rowPos));
    }

    public long getLong(String colTitle, int rowPos) {
        int colPos = getColumnIndex(colTitle);
        return getLong(colPos, rowPos);
    }

    public String getName() {
        return tableName;
    }

    public int getNoOfColumns() {
        return columnDef.size();
    }

    public int getNoOfRows() {
        return tableLine.size();
    }

    public String getString(int colPos, int rowPos) {
        // No bounds check here: a bad row makes Vector.elementAt throw
        // ArrayIndexOutOfBoundsException, and a bad column, including -1 passed on from
        // getColumnIndex, fails on the array access.
        return tableLine.elementAt(rowPos)[colPos];
    }

    public String getString(String colTitle, int rowPos) {
        int colPos = getColumnIndex(colTitle);
        if (colPos < 0)
            throw new IllegalArgumentException("Unknown column '" + colTitle + "'");
        else
            return tableLine.elementAt(rowPos)[colPos];
    }

    public boolean hasColumn(String title) {
        return getColumnIndex(title) >= 0;
    }

    /**
     * This methode will read the data table from the given file access
     */
    public void readTable(FileLineAccess fr) throws DataTableException, IOException {

        // With no predefined titles, the next line's tokens become the columns, split with the
        // reader's current delimiter because the switch below has not happened yet.
        if (getNoOfColumns() == 0)
            addColumn(fr.getLineContent());                      // use first line if no columns defined
        String tmp = fr.getDelimiter();                         // preserve the line opening delimiter

        fr.setDelimiter(columnSeparator);                       // set the column separator to read the table

        // ---- read the table ----
        int lineNr = 0;
        String[] line = fr.getLineContent();
        // Reading stops at end of input or at a line whose first token, lowercased, begins with
        // the table name plus ".end"; that end line is consumed and not stored.
        while ((line != null) && !line[0].toLowerCase().startsWith(tableName + ".end")) {
            lineNr++;
            // Every row must hold exactly as many values as there are columns; lineNr counts this
            // table's data rows, not file lines, so a short third row reports 3.
            if (line.length != getNoOfColumns()) {
                throw new DataTableException("Insufficient number of values in table, line " + lineNr, lineNr);
            }
            // The token array is kept as is, one per row, and getString indexes it by column.
            tableLine.addElement(line);
            line = fr.getLineContent();
        }
        fr.setDelimiter(tmp);                                   // restore original line opening delimiter
    }

    public void setColumnSeparator(String delimiter) {
        columnSeparator = new String(delimiter);
    }

    public void setDateFormat(String format) {
        dateFormat = new String(format);
    }

    public void setDateTimeFormat(String format) {
        dateTimeFormat = new String(format);
    }

    public void setName(String tableName) {
        this.tableName = new String(tableName);
    }

    public void setStrict(boolean selection) {
        strict = selection;
    }
}
