package at.grid.data;

public class FileStationDefinition {
    /**

    Contains the keys used to identify the field, essentially the name of the station
    the short name of the station, i.e. some kind of ID, plus the station's
    geographical position.

    @member keyName key containing the name of the station
    @member keyShortName key containing the shorter station name
    @member keyX name of field containing the x-coordinate of the station position
    @member keyY name of field containing the y-coordinate of the station position
    @member keyZ name of field containing the z-coordinate (altitude) of the station position

    */
    public String keyName;
    public String keyShortName;
    public String keyX;
    public String keyY;
    public String keyZ;

    /**
     * All keys start as empty strings, never null.
     */
    public FileStationDefinition() {
	keyName = new String();
	keyShortName = new String();
	keyX = new String();
	keyY = new String();
	keyZ = new String();
    }

    /**
     * Null arguments become empty strings, so no key is null after construction. The other
     * arguments are copied.
     */
    public FileStationDefinition(String nDef, String snDef, String xDef, String yDef, String zDef) {
	keyName  = (nDef == null)  ? new String() : new String(nDef);
	keyShortName = (snDef == null) ? new String() : new String(snDef);
	keyX = (xDef == null) ? new String() : new String(xDef);
	keyY = (yDef == null) ? new String() : new String(yDef);
	keyZ = (zDef == null) ? new String() : new String(zDef);
    }
}
