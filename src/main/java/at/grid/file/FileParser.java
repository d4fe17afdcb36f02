package at.grid.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads a key-value file. Each line is a keyword with one value, or a header "name
 * table(col1,col2,...)" followed by rows up to "name.end". "file.include <name>" reads a file from
 * the same directory, and "datetimeformat <pattern>" applies to tables started afterwards.
 */
public class FileParser {
  // ---- Basic Data Stream Members ----
  private String        delimiter;        // The delemiters used in the key-value store file
  private FileLineAccess fr;              // The file line access is used to read "fr"
  private String        fn;               // The literal file name
  private String        path;             // The path of the file

  // ---- Data Management Members ----
  private Vector<DataTable> tableList;    // Table and matrix storage Vector
  private int           tablePointer;     // Used to navigate through table list
  private DataTable     currentTable;     // The table that is currently active
  private Vector<String>    keywordList;      // The keywords stored in the file
  private Vector<String>    valueList;        // The keyword values stored in the file
  private String        dateFormat;       // Default data format
  private String        dateTimeFormat;   // Default date-time format
  private boolean       matchCase;        // true= keywords will be tested caping latter

  /**
   * Creates a new instance of FileParser
   * @param file the file to be parsed
   */
  public FileParser (File file) throws java.io.FileNotFoundException {
    // Default delimiters are space, colon, equals sign and tab, so "a=1", "a: 1" and "a 1" all
    // give keyword a with value 1.
    this(file, " :=\t");
  }

  public FileParser (File file, String delimiters) throws java.io.FileNotFoundException {
    delimiter = new String(delimiters);
    // The file is opened here, so a missing file fails at construction. read() closes it.
    BufferedReader reader =new BufferedReader(new FileReader(file));
    fr = new FileLineAccess(reader, delimiters);
    fn = file.getAbsolutePath();
    path = file.getParent();
    tableList = new Vector<DataTable>(1, 1);
    tablePointer = -1;
    currentTable = null;
    keywordList = new Vector<String>(20, 10);
    valueList = new Vector<String>(20, 10);
    dateFormat = new String("dd.MM.yyyy");
    dateTimeFormat = new String("dd.MM.yyyy HH:mm");
    matchCase = false;
  }

  // ---- private Methodes ----
  private String getNextLineOfFile(BufferedReader reader) throws IOException {
    String line;
    boolean comment = false;
    do {
        line = reader.readLine();
        // check for documentation:
        if (line != null) {
          if (line.trim().startsWith("/*")) {
            comment = true;
          }
          if (line.trim().endsWith("*/")) {
            comment = false;
          }
        }
    } while ((line != null) &&
             ((line.trim().equals("")) || (line.startsWith("#")) ||
              (line.startsWith("//")) || (comment)));
    return line;
  }

  // ---- read value methodes ----
  public java.util.Date getDateTimeValue (int keyNo) throws java.text.ParseException {
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(dateTimeFormat);
    return df.parse(getStringValue(keyNo));
  }

  public java.util.Date getDateTimeValue (String keyword) throws FileParsingException, java.text.ParseException {
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(dateTimeFormat);
    return df.parse(getStringValue(keyword));
  }

  public java.util.Date getDateValue (int keyNo) throws java.text.ParseException {
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(dateFormat);
    return df.parse(getStringValue(keyNo));
  }

  public java.util.Date getDateValue (String keyword, TimeZone tz) throws FileParsingException, java.text.ParseException {
    SimpleDateFormat sdf = new java.text.SimpleDateFormat(dateFormat);
    sdf.setTimeZone(tz);
    return sdf.parse(getStringValue(keyword));
  }

  public double getDoubleValue (int keyNo) {
    return Double.parseDouble(getStringValue(keyNo));
  }

  /**
   * A value of "-" or "nan" in any case gives NaN.
   */
  public double getDoubleValue (String keyword) throws FileParsingException {
    String tmp = getStringValue(keyword);
    if (tmp.equals("-") || tmp.toLowerCase().equals("nan")) {
      return Double.NaN;
    }
    else {
      return Double.parseDouble(tmp);
    }
  }

  /**
   * nanValue is returned only when the keyword is missing. A "-" or "nan" value still gives NaN,
   * and a non-numeric value throws NumberFormatException.
   */
  public double getDoubleValue (String keyword, double nanValue) {
    String tmp;
    try {
      tmp = getStringValue(keyword);
      if (tmp.equals("-") || tmp.toLowerCase().equals("nan")) {
        return Double.NaN;
      }
      else {
        return Double.parseDouble(tmp);
      }
    }
    catch (FileParsingException e) {
    }
    return nanValue;
  }

  public int getIntegerValue (int keyNo) {
    return Integer.parseInt(getStringValue(keyNo));
  }

  /**
   * Any parse failure becomes a FileParsingException naming the value.
   */
  public int getIntegerValue (String keyWord) throws FileParsingException {
    String strValue = getStringValue(keyWord);
    try {
      return Integer.parseInt(strValue);
    }
    catch (Exception e) {
      throw new FileParsingException("Cannot parse '"+strValue+"' as Integer");
    }
  }

  public String getKeyword (int keyNo) {
    if ((keyNo < 0) || (keyNo >= keywordList.size())) {
      throw new IllegalArgumentException("Invalid keyword index");
    }
    return keywordList.elementAt(keyNo);
  }

  public int getNoOfKeywords () {
    return keywordList.size();
  }

  public int getNoOfTables () {
    return tableList.size();
  }

  public String getStringValue (int keyNo) {
    if ((keyNo < 0) || (keyNo >= valueList.size())) {
      throw new IllegalArgumentException("Invalid keyword value index");
    }
    return valueList.elementAt(keyNo);
  }

  /**
   * Keywords are stored lower-cased unless matchCase is set, so the lookup lower-cases too. For a
   * repeated keyword, the first occurrence wins.
   */
  public String getStringValue (String keyWord) throws FileParsingException {
    String key = keyWord;
    if (matchCase == false) {
      key = keyWord.toLowerCase();
    }
    int pos = keywordList.indexOf(key);
    if (pos < 0) {
        throw new FileParsingException("Keyword not found: "+keyWord);
    }
    return getStringValue(pos);
  }

  public DataTable getTable (int tableNo) {
    if ((tableNo < 0) || (tableNo >= tableList.size())) {
      throw new IllegalArgumentException("Invalid table index");
    }
    return tableList.elementAt(tableNo);
  }

  public DataTable getTable (String tableName) {
    int index = getTableIndex(tableName);
    if ((index < 0)||(index>=tableList.size())) {
      throw new IllegalArgumentException("Table not found with name: " + tableName);
    }
    return tableList.elementAt(index);
  }

  /**
   * Table names always compare case-sensitively, even when keywords do not.
   */
  public int getTableIndex (String tableName) {
    for (int pos=0; pos<tableList.size(); pos++) {
      if (tableList.elementAt(pos).getName().equals(tableName)) {
        return pos;
      }
    }
    return -1;
  }

  /**
   * Looks the keyword up exactly as passed. With matchCase false, stored keywords are lower case,
   * so pass it lower-cased.
   */
  public boolean hasKeyword (String keyword) {
    return (keywordList.indexOf(keyword) >= 0);
  }

  public boolean hasTable (String tableName) {
    return getTableIndex(tableName) >= 0;
  }

  /**
   * Parses the whole file into keywords, values and tables. The main reader is closed on success
   * and on error, and errors are rethrown as IOException naming the file.
   */
  public void read() throws java.io.IOException {
    // set reading stream and tmp reading stream element
    FileLineAccess fr = this.fr;


    try {
      // get the first line
      String[] lineDetail = fr.getLineContent();
      // default is no date time format
      java.lang.String dateTimeFormat = null;
      FileLineAccess subFileAccess = null;
      // read all lines
      while (lineDetail != null) {
        // line must have content
        if (lineDetail.length == 0) {
          // A line made only of delimiters splits into no values.
          throw new java.io.IOException("Missing content in line " + fr.getLineNumber() + " of file " + fn);
        }
        // line must have a keyword for each value
        if (lineDetail.length == 1) {
          throw new java.io.IOException("Missing value after keyword in line " + fr.getLineNumber() + " of file " + fn);
        }
        // date-time format used for the following tables
        if (lineDetail[0].toLowerCase().equals("datetimeformat")) {
          dateTimeFormat =  lineDetail[1];
        }
        else if (lineDetail[0].toLowerCase().equals("file.include")) {
            // include a sub file
            BufferedReader tmp = new BufferedReader(new FileReader(new File(path, lineDetail[1])));
            fr = new FileLineAccess(tmp, this.delimiter);
            // make the sub file stop after file end
            subFileAccess = fr;
        }
        else {
          // check for table
          if (lineDetail[1].startsWith("table(")) {
            // start of a new table
            currentTable = new DataTable(lineDetail[0], matchCase);
            if (dateTimeFormat != null) {
              currentTable.setDateTimeFormat(dateTimeFormat);
            }
            // get the column titels
            java.util.StringTokenizer st = new java.util.StringTokenizer(lineDetail[1], "(,)");
            st.nextToken();
            while (st.hasMoreTokens()) {
              currentTable.addColumn(st.nextToken());
            }
             // read the matrix
            try {
              // Rows come from the active reader, so a table may live inside an included file.
              // readTable consumes lines up to and including the end marker.
              currentTable.readTable(fr);
            }
            catch (DataTableException e) {
              throw new java.io.IOException("Error while reading data table " + lineDetail[0] + ": " +e.getMessage());
            }
            tableList.addElement(currentTable);
          }
          else {
            // no matrix test for keyword
            String keyword = new String(lineDetail[0]);
            // A keyword line holds exactly one value; quote the value if it contains delimiters.
            if (lineDetail.length > 2) {
              throw new java.io.IOException("More than one value after keyword " + keyword + " in line " + fr.getLineNumber());
            }
            if (matchCase) {
              keywordList.addElement(keyword);
            }
            else {
              keywordList.addElement(keyword.toLowerCase());
            }
            valueList.addElement(new String(lineDetail[1]));
          }
        }
        // After an include line, reads come from the sub file until it ends, then resume in the
        // main file after the include line.
        if (subFileAccess == null) {
          // if we work on the main file, fetch next line
          lineDetail = this.fr.getLineContent();
        }
        else {
          // if we are currently reading a subfile, fetch its next line
          lineDetail = subFileAccess.getLineContent();
          if (lineDetail == null) {
            // on subfile end, return to main file
            subFileAccess.close();
            lineDetail = this.fr.getLineContent();
            fr = this.fr;
            subFileAccess = null;
          }
        }
      }
      // return to main file before returning to parent method
      this.fr.close();
    }
    catch (java.io.IOException e) {
      // if exception was thrown: begin stream closing before
      if (fr != this.fr) {
        fr.close();
      }
      this.fr.close();
      throw new java.io.IOException("Error in file '" + fn + "' ... " + e.getMessage());
    }
  }
  
  /* ----setting value methodes ----*/
  
  public void setDateFormat(String format) {
    this.dateFormat = new String(format);
  }

  public void setDateTimeFormat(String format) {
    dateTimeFormat = new String(format);
  }
}
