package at.grid.data.gps;

/**
 * A 2d/3d geographic position.
 * <p>2d coordinates are x (longitudinal) and y (lateral cartesian),
 * 3d coordinates additionally contain lat and lon (longitude and latitude
 * respectively, measured in decimal degrees), as well as elevation (ele).</p>
 *
 */
public class GPSPosition {

	/**
	 * Latitude in decimal degrees.
	 */
	public double lat = 0;
	/**
	 * Longitude in decimal degrees.
	 */
	public double lon = 0;
	/**
	 * Elevation.
	 */
	public double ele = 0;
	/**
	 * X-Coordinate.
	 */
	public double x = 0;	
	/**
	 * Y-Coordinate.
	 */
	public double y = 0;

	/**
	 * Create GPSPosition.
	 * @param lat Latitude in decimal degrees.
	 * @param lon Longitude in decimal degrees.
	 * @param ele Elevation.
	 */
	public GPSPosition(double lat, double lon, double ele) {
		// x and y keep their default 0, so anything measuring planar distance from x/y places
		// positions built here at the origin.
		this.lat = lat;
		this.lon = lon;
		this.ele = ele;	
	}

	/**
	 * Create GPSPosition.
	 * @param x x-coordinate.
	 * @param y y-coordinate.
	 * @param lat Latitude in decimal degrees.
	 * @param lon Longitude in decimal degrees.
	 * @param ele Elevation.
	 */
	public GPSPosition(double x, double y, double lat, double lon, double ele) {
		// Only this constructor fills both the planar and the geographic fields.
		this.x = x;
		this.y = y;
		this.lat = lat;
		this.lon = lon;
		this.ele = ele;
	}

}
