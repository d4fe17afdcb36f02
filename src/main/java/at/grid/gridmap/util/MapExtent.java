/*
 * Axis-aligned rectangle of map coordinates with a validity flag. The flag is false when a minimum
 * exceeds its maximum, or, in the string constructor, when parsing fails. The rectangle can be
 * written out as plus-joined coordinates or as a SQL geometry expression for a line from the
 * lower-left to the upper-right corner.
 */
package at.grid.gridmap.util;

public class MapExtent  {

	private double xmin;
	private double xmax;
	private double ymin;
	private double ymax;
	private boolean valid;
	
	public MapExtent(double xmin, double xmax, double ymin, double ymax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
		this.valid = checkValidity();
	}

	public MapExtent(double xmin, double xmax, double ymin, double width, double height) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		// ymax is derived so the extent keeps the pixel aspect ratio, e.g. xmin 0, xmax 100, ymin
		// 10, width 400, height 300 gives ymax = 10 + 0.75 * 100 = 85.
		this.ymax = this.ymin + (((height / width) * (this.xmax - this.xmin)));
		this.valid = checkValidity();
	}	
	
	public MapExtent(String xmin, String xmax, String ymin, String ymax) {
		try {
			this.xmin = Double.parseDouble(xmin);
			this.xmax = Double.parseDouble(xmax);
			this.ymin = Double.parseDouble(ymin);
			this.ymax = Double.parseDouble(ymax);
			this.valid = checkValidity();
		} catch (Exception e) {
			// Reached for null or non-numeric input. Fields parsed before the failing one keep
			// their values, and the rest stay 0.
			this.valid = false;			
		}
	}
	
	/**
	 * Equal minimum and maximum still count as valid.
	 */
	private boolean checkValidity() {
		if (this.xmin > this.xmax) return false;
		if (this.ymin > this.ymax) return false;
		return true;
	}
	
	public double getXmax() {
		return xmax;
	}

	public double getXmin() {
		return xmin;
	}

	public double getYmax() {
		return ymax;
	}

	public double getYmin() {
		return ymin;
	}
	
	public boolean isValid() {
		return this.valid;
	}
	
	public String toCGI() {
		// Produces e.g. "0.0+100.0+10.0+85.0" in the order xmin, xmax, ymin, ymax.
		return this.xmin + "+" + this.xmax + "+" + this.ymin + "+" + this.ymax;
	}

	/**
	 * For the extent above this yields GeometryFromText('Linestring(0.0 10.0,100.0
	 * 85.0)','<srid>'), with the SRID written as a quoted string.
	 */
	public String toSqlBbox(int srid) {
		return "GeometryFromText('Linestring("
		+ this.xmin + " " 
		+ this.ymin + ","
		+ this.xmax + " "
		+ this.ymax +
		")','" + srid + "')";
	}
}
