package at.grid.data;

public class DatabaseStationDefinition extends FileStationDefinition {
    /**

    Contains the neccessary information to identify a station in a database:
    tableName and the key used to select the station's short name.
    It inherits the name and coordinate keys

    @member tableName name of the table where the station data are stored
    @member selectShortName key used to select the station's short name

    */
    public String tableName;
    public String selectShortName;

    /**
     * tableName and selectShortName start empty. The inherited keys are set to empty strings by
     * the parent constructor.
     */
    public DatabaseStationDefinition() {
	tableName = new String();
	selectShortName = new String();
    }

    public DatabaseStationDefinition(String table, String key, String nameKey, String sNameKey, String xKey, String yKey, String zKey) {
	super(nameKey, sNameKey, xKey, yKey, zKey);
	// table and key must not be null here, unlike the inherited keys, where null becomes an empty
	// string.
	tableName = new String(table);
	selectShortName = new String(key);
    }
}
