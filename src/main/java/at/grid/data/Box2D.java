/*
 * Axis-aligned rectangle stored as two corner points, whose size is derived from those corners on
 * each call.
 */
package at.grid.data;

public class Box2D {


Coordinates2D upperLeft,lowerRight;

public Box2D(double x1, double y1, double x2, double y2) {
	upperLeft = new Coordinates2D(x1,y1);
	lowerRight = new Coordinates2D(x2,y2);
}

/**
 * Keeps the given objects, so moving either point later also changes this box.
 */
public Box2D(Coordinates2D p1, Coordinates2D p2) {
	upperLeft = p1;
	lowerRight = p2;
}
 
 
/**
 * Assumes y grows upward: upper left (0,10) and lower right (5,2) give height 8 and width 5.
 */
public double getHeight(){
	return upperLeft.y-lowerRight.y;
}

public Coordinates2D getLowerRight() {
	return lowerRight;
}

public Coordinates2D getUpperLeft() {
	return upperLeft;
}

public double getWidth(){
	return lowerRight.x-upperLeft.x;
}

public void setLowerRight(Coordinates2D lowerRight) {
	this.lowerRight = lowerRight;
}



public void setUpperLeft(Coordinates2D upperLeft) {
	this.upperLeft = upperLeft;
}




}
