package at.grid.data.gps;

/**
 * A named waypoint marker of a GPS track.
 */
public class GPSWaypoint extends GPSPosition {

	/**
	 * Name of the waypoint.
	 */
	public String name;

	/**
	 * Create GPSWaypoint.
	 * @param lat Latitude in decimal degrees.
	 * @param lon Longitude in decimal degrees.
	 * @param name Name of the waypoint.
	 */
	public GPSWaypoint(double lat, double lon, String name) {
		super(lat, lon, 0);
		this.name = name;
	}
}
