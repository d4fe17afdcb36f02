/*
 * Checked DataException subtype offering only message or no-argument construction.
 */
package at.grid.data;

public class DataNotAvailableException
    extends DataException 
{

public DataNotAvailableException() {
    super();
}

public DataNotAvailableException(String message) {
    super(message);
}


}
