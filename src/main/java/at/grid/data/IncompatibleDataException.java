package at.grid.data;

/**

Exception class for incompatible data.

*/

public class IncompatibleDataException extends DataException {
    /**
     * Carries no message of its own.
     */
    public IncompatibleDataException() {
    }

    /**
     * The message is passed on to DataException.
     */
    public IncompatibleDataException(String msg) {
	super(msg);
    }
}
