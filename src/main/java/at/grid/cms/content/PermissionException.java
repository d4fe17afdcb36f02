package at.grid.cms.content;

/**
 * Exception to thrown if a requested permission is not available.<p>
 */
public class PermissionException extends Exception {

    /**
     * Default constructor.<p>
     */
    public PermissionException() {
        
        // A checked exception, so callers must catch or declare it.
        super();
    }

    /**
     * Constructor with message.<p>
     * 
     * @param comment the message to set
     */
    public PermissionException(String comment) {
        
        super(comment);
    }
}
