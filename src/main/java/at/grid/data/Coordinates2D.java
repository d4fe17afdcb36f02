/*
 * Mutable 2D point with an optional label, Euclidean distance and in-place moves; Coordinates3D
 * extends it with z.
 */
package at.grid.data;

public class Coordinates2D {
	public static final int SOUTH_NORTH=1;
	public static final int NORTH_SOUTH=2;
	
	/**
	 * Ignored by this class's toString; Coordinates3D prints it in front of its coordinates.
	 */
	public String label=null;
	public double x,y;


public Coordinates2D() {
	x=0;
	y=0;
}

/**
 * @param a
 *            x-coordinate
 * @param b
 *            y-coordinate
 */
public Coordinates2D(double a, double b) {
	x = a;
	y = b;
}

public Coordinates2D(Coordinates2D coordinate){
	x = coordinate.x;
	y = coordinate.y;
}


/**
 * Straight-line distance: from (0,0) to (3,4) gives 5.
 */
public double distance(double x, double y){
	return Math.sqrt((this.x-x)*(this.x-x)+(this.y-y)*(this.y-y));
}

public double distance(Coordinates2D a){
	return distance(a.x,a.y);
}

/**
 * Overloads rather than overrides equals(Object), so it is chosen only when the argument's static
 * type is Coordinates2D; doubles are compared exactly.
 */
public boolean equals(Coordinates2D a) {
	return (x == a.x) && (y == a.y);
}

/**
 * @param a
 *            x-coordinate
 * @param b
 *            y-coordinate
 */
public void moveTo(double a, double b) {
	x = a;
	y = b;
}

public void setLocation(Coordinates2D coordinates) {
	this.x=coordinates.x;
	this.y=coordinates.y;
}

public void setLocation(double x, double y) {
	this.x=x;
	this.y=y;
}

@Override
public String toString(){
	return "X="+x+", Y="+y;
}

/**
 * @param dx
 *            change of x
 * @param dy
 *            change of y
 */
public void translate(double dx, double dy) {
	x += dx;
	y += dy;
}

}
