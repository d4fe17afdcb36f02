package at.grid.data;

/**
 * Exception to be thrown if a datastream, schema, grid point, etc., is requested from a DataSource
 * which is unknown to this DataSource (i.e. not in DB).
 * 
 */
public class UnknownDataException extends DataException
{

    /**
     * Both constructors only pass through to DataException and add nothing else.
     */
    public UnknownDataException()
    {
        super();
    }


    public UnknownDataException(String message)
    {
        super(message);
    }

}
