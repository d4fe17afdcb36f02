package at.grid.data;

import java.util.Date;

public class DatabaseDataDefinition extends FileDataDefinition {
    /**

    Contains the keys used to identify a station's data in the database
    in addition to the inherited file data definition.

    @member keyValue the value of the key
    @member keyShortName the key of the station's short name

    */
    public String keyValue;
    public String keyShortName;

    /**
     * Passes empty strings and null dates. The parent stores null dates as null.
     */
    public DatabaseDataDefinition() {
	this("", "", "", null, null);
    }

    public DatabaseDataDefinition(String oKey, String key, String kSName, Date frDate, Date tDate) {
	super(oKey, kSName, frDate, tDate);
	// key must not be null, since new String(null) throws.
	keyValue = new String(key);
	keyShortName = kSName;
    }

}
