/*
 * Checked DataException thrown by DataStation when no file has been read.
 */
package at.grid.data;

public class DataConnectionException
    extends DataException 
{

public DataConnectionException() {
    super();
}

public DataConnectionException(String message) {
    super(message);
}

}
