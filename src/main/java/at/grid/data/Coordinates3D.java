/*
 * 3D point that adds z to Coordinates2D and a distance in which the vertical part can be weighted.
 * The two-argument methods it inherits still work but leave z unchanged. The 2D-to-3D constructors
 * copy x and y through the parent; z is 0 unless it is given.
 */
package at.grid.data;

    public class Coordinates3D
    extends Coordinates2D
    {
	
	public double z;

    public Coordinates3D(){
	    super();
	    this.z = 0;
    }


    /**
     * @param x x-coordinate
     * @param y y-coordinate
     * @param z z-coordinate
     */
    public Coordinates3D(double x, double y, double z){
	    super(x,y);
	    this.z = z;
    }
    
    public Coordinates3D(Coordinates2D p2d){
	    super(p2d);
	    this.z = 0;
    }
    
    public Coordinates3D(Coordinates2D p2d, double z){
	    super(p2d);
	    this.z = z;
    }


    /**
     * The implicit super() first sets x and y to 0, then all three coordinates are copied; the
     * label is not copied.
     */
    public Coordinates3D(Coordinates3D coordinate){
	    x = coordinate.x;
	    y = coordinate.y;
	    z = coordinate.z;
    }


    /**
     * zWeight scales the squared z difference: from (0,0,0) to (3,4,2), weight 1 gives sqrt(29)
     * and weight 0 gives 5.
     */
    public double distance(double x, double y, double z, double zWeight){
	    return Math.sqrt(
		    (this.x-x)*(this.x-x)+
		    (this.y-y)*(this.y-y)+
		    zWeight*(this.z-z)*(this.z-z));
    }


    public double distance(double x, double y, double z){
	    return this.distance(x,y,z,1);
    }


    public double distance(Coordinates3D a){
	    return distance(a.x,a.y,a.z,1);
    }

	public double distance(Coordinates3D a, double zWeight) {
		return distance(a.x,a.y,a.z,zWeight);
	}
		
    /**
     * Passing z 0 with weight 0 removes the z term, so only x and y count.
     */
    public double distance2D(double x, double y){
	    return distance(x,y,0,0);
    }

	public double distance2D(Coordinates2D a) {
		return distance(a.x,a.y,0,0);
	}
    


    /**
     * Exact comparison of all three doubles; as an overload it is not used by collections, which
     * call equals(Object).
     */
    public boolean equals(Coordinates3D a){
	    return (x==a.x)&&(y==a.y)&&(z==a.z);
    }

	public double getZ() {
		return z;
	}

    /**
     * @param x x-coordinate
     * @param y y-coordinate
     * @param z z-coordinate
     */
    public void moveTo(double x, double y, double z) {
	    this.x = x;
	    this.y = y;
	    this.z = z;
    }
    
	public void setLocation(Coordinates3D coordinates) {
		this.x=coordinates.x;
		this.y=coordinates.y;
		this.z=coordinates.z;
	}

	public void setLocation(double x, double y, double z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
	@Override
	public String toString(){
		// The label comes first when set; otherwise the text starts with a single space.
		return  ((this.label!=null)?this.label+" ":" ")+"X="+x+", Y="+y+", Z="+z;
	}

	/**
	 * @param dx change of x
	 * @param dy change of y
	 * @param dz change of z
	 */
	public void translate(double dx, double dy,double dz) {
		x+=dx;
		y+=dy;
		z+=dz;
	}

}
