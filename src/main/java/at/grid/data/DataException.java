/*
 * Checked parent of the data exceptions, with optional message.
 */
package at.grid.data;

public class DataException
    extends Exception 
{

public DataException() {
    super();
}

public DataException(String message) {
    super(message);
}

}
