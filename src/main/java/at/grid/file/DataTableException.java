/*
 * ParseException raised for table reading errors; the one-argument form reports position zero.
 */
package at.grid.file;

import java.text.ParseException;

public class DataTableException extends ParseException{
    public DataTableException(String message) {
        this(message, 0);
    }


    public DataTableException(String message, int pos) {
        super(message, pos);
    }
}
