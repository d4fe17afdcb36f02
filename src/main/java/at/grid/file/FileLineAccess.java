package at.grid.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Used to access the lines of a file without loosing its data
 */
public class FileLineAccess {

  // ---- Members ----
  BufferedReader reader;
  String delimiter;
  int lineNumber;       // serial number of the currently aquired line in the file

  /**
   * Creates a new instance of FileLineAccess
   */
  public FileLineAccess (BufferedReader reader, String delimiters) {
    this.reader = reader;
    delimiter = new String(delimiters);
    lineNumber = 0;
  }


  // ---- Methods ----

  /**
   * Close attached BufferedReader stream
   * @throws IOException if it could not be closed correctly
   */
  public void close() throws IOException  {
    reader.close();
  }

  /**
   * @return returns the line reading delimiter currently used
   */
  public String getDelimiter() {
    return delimiter;
  }

  /**
   * Reads the next valid line from the aquired reader
   * @return next valid line, null means end of file
   * @throws IOException if the line could not be read
   */
  public String getLine() throws IOException {
    String line = null;
    boolean comment = false;
    do {
      line = reader.readLine();
      // Counted before the skip tests, so it matches the physical line of the returned line,
      // skipped lines included.
      lineNumber++;
      // check for documentation:
      if (line != null) {
        if (line.trim().startsWith("/*"))
          comment = true;
        if (line.trim().endsWith("*/"))
          comment = false;
      }
    } while ((line != null) && ((line.trim().equals("")) || (line.startsWith("#")) || (line.startsWith("//")) || (comment) || (line.trim().endsWith("*/"))));
    return line;
  }

  /**
   * Splits the content of the actual line using the current delimiter and
   * considering the quotes to handle values containing spaces, like file paths
   * @return returns the content of the actual line splitted into tokens of delimited substrings
   */
  public String[] getLineContent () throws IOException {
    String line = getLine();
    if (line == null)
      return null;
    else {
      String buffer = new String();
      StringBuffer sBuf = new StringBuffer();
      // Quotes come back as tokens so the loop can toggle quoted mode. Delimiters inside quotes
      // are appended to the value, so a quoted path with spaces stays one value.
      StringTokenizer st = new StringTokenizer(line, delimiter+"\"", true);
      boolean quoted = false;
      int colNr = 0;
      // countTokens includes delimiters and quotes, so it bounds the number of values. The array
      // is cut to colNr below.
      String[] content = new String[st.countTokens()];
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        // quotes are part of delimiters, because they are keepers of rows without a different delimiter;
        // we will grab our delimiter by ourself
        if ("\"".equals(token)) {
          quoted = !quoted;
          // A closing quote ends the value, so an empty pair "" still yields an empty value.
          if (!quoted) {
            content[colNr] = sBuf.toString();
            colNr++;
            sBuf = new StringBuffer();
          }
          continue;
        }
        else if (quoted)  {
          sBuf.append(token);
          continue;
        }
        else {
          // skip delimiters, keep the content tokens
          if (delimiter.indexOf(token) < 0) {
            content[colNr] = token;
            colNr++;
          }
        }
      }
      // copy regular result content, we'll strip unneeded elements
      String[] result = new String[colNr];
      for (int i=0; i < colNr; i++)  {
        result[i] = content[i];
      }
      return result;
    }
  }

  /**
   * @return returns the serial number of the most recent line aquired from the reader
   */
  public int getLineNumber()  {
    return lineNumber;
  }

  /**
   * Sets up the delimiter list for reading lines from the file
   * @param delimiters the delimiters used
   */
  public void setDelimiter(String delimiters) {
    delimiter = new String(delimiters);
  }

}
