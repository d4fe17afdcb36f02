package at.grid.data;

/**
 * Exception to be thrown if a station, schema, input stream, etc., is requested from a DataSource
 * which is unknown to this DataSource (i.e. not in DB).
 * 
 */
public class UnknownStationException extends DataException
{

    /**
     * Both constructors only pass through to DataException and add nothing else.
     */
    public UnknownStationException()
    {
        super();
    }


    public UnknownStationException(String message)
    {
        super(message);
    }

}
