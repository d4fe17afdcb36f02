package at.grid.gui;

import at.grid.data.Box2D;
import at.grid.data.grid.GridGeometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;

/**
 * A minimal geometry class, similar to the JTS GEOMETRY, but stripped down to the minimum.
 * Has by default no grid transformation attached, which could be added by the calling program.
 * Pre-defined types are POINT, LINE, POLYGON, POLYGONFILL
 *
 */
public class BasicGeometry {

	private String label = null;
	private Point labelpoint = null;
	private Point labeloffset = null;
	private float fill = 0F;
	private float sizeFactor = (float)1;
	private Point iconPositionDelta = new Point(0.0, 0.0);
	/**
	 * Shared by all instances, so ids start at 0 and rise across every geometry created with a new
	 * id.
	 */
	private static long nextid;
	private long id;
	
	/** Type: unknown. */
	public static final int UNKNOWN = 0;

	// type
	/** Type: Could be POINT: will contain a single coordinate. */
  	public static final int POINT = 1;
	/** Type: Could be LINE: will contain list of coordinates.  */
  	public static final int LINE = 2;
	/** Type: Could be POLYGON: will contain a list of coordinates.  */
  	public static final int POLYGON = 3;
  	/**
  	 * ARROW, CIRCLE, CLOUD and STAR are written as linestrings by toJTS and toWKT.
  	 */
  	public static final int ARROW = 4;
  	public static final int CIRCLE = 5;
  	public static final int CLOUD = 6;
  	public static final int STAR = 7;	
	/** Type: Could be POLYGONFILL: will contain a list of coordinates.  */
  	public static final int POLYGONFILL = 8;
	
	/** Status: Could be STATUS_ON: will be visible on the map when written */
	public static final int STATUS_ON = 1;
    /** Status: Could be STATUS_OFF: will not visible on the map when written */
	public static final int STATUS_OFF = 2;
    /** Status: Could be STATUS_SEL: will visualised particularly using different coloring, eg it can be selected */
	public static final int STATUS_SEL = 3;

	// coordinates
	ArrayList<Point> points;
			
	// type, status and snapping
	int type;
	int status;
	/**
	 * With the default of 1.0, a new vertex closer than 1 unit to an existing one is merged onto
	 * it by add.
	 */
	double snapDistance = 1.0;
	private boolean showverteces;
	
	private boolean moveIconWithLabel = false;
	
	boolean selectable;

    /**
     * This Constructors takes the values given by the caller.
     *  
     * @param type one of the supported types (POINT, LINE, POLYGON)
     * @param selectable boolean if this geometry can be selected
     */
    public BasicGeometry(int type, boolean selectable) {
    	// New geometries start visible (STATUS_ON) and take the next shared id.
    	points = new ArrayList<Point>();
    	this.type = type;
    	status = STATUS_ON;
    	this.selectable = selectable;
    	setNextId();
    }

    /**
     * This Constructors takes the values given by the caller.
     *  
     * @param type one of the supported types (POINT, LINE, POLYGON)
     */
    public BasicGeometry(int type) {
    	this(type, true);
    }
    
    /**
     * Constructor that allows to take over an existing geometrry
     * @param geometry
     * @param copyId
     */
    public BasicGeometry(BasicGeometry geometry, boolean copyId) {
    	this.type = geometry.getType();
    	this.selectable = geometry.isSelectable();
    	this.status = geometry.getStatus();
    	this.label = geometry.getLabel();
    	points = new ArrayList<Point>();
    	// create a new point list re-using the coordinates only
    	for (Point point : geometry.points) {
    		// New Point objects, so moving vertices of the copy leaves the source untouched.
    		// labeloffset and labelpoint below are shared, not copied. fill, snapDistance,
    		// showverteces and reference keep their defaults.
    		points.add(new Point(point.x, point.y));
    	}
    	this.sizeFactor = geometry.getSizeFactor();
    	if (!copyId) {
    		setNextId();
    	} else {
    		this.id = geometry.getId();
    	}
    	moveIconWithLabel = geometry.moveIconWithLabel;
    	labeloffset = geometry.labeloffset;
    	labelpoint = geometry.labelpoint;
    }

    /**
     * Constructor that generates the BaseGeometry outof a JTS geometry and the type.
     * Creates a POINT, LINE POLYGON base on the givern JTS geometry,
     * copies the coordinates
     * @param geometry
     * @param type
     */
    public BasicGeometry(Geometry geometry, int type) {
    	this(type);
        Coordinate[] coords = geometry.getCoordinates();
        for (Coordinate coord : coords) {
        	// Coordinates go straight into the list, bypassing snapping and the single-point rule
        	// of add, so a POINT built here keeps every coordinate.
        	points.add(new Point(coord.x, coord.y));
        }
     }
    
    /**
     * Constructor that generates a new instance out of the provided coordinates
     * and the type. Used for easy cloning of an existing geometry
     * @param geometry
     * @param type
     */
    public BasicGeometry(ArrayList<Point> geometry, int type) {
    	this(type);
    	// The given list is adopted, not copied. Later changes through either reference show in
    	// both.
    	this.points = geometry;
    }
    
    /**
     * This fills the given geometry out of a WKT representation.
     * 
     * @param retval
     * @param wkt
     * @return
     */
    public static BasicGeometry fromWKT(BasicGeometry retval, String wkt) {
		// The null test comes second but cannot fail, since "null".equals(null) is false. Either
		// case yields a single vertex at 0,0 with the type unchanged.
		if ("null".equals(wkt) || wkt == null) {
			retval.add(0., 0.);
		} else {
			// check which type I am
			if (wkt.toLowerCase().trim().startsWith("linestring")) {
				retval.setType(BasicGeometry.LINE);
			} else if (wkt.toLowerCase().trim().startsWith("polygon")) {
				retval.setType(BasicGeometry.POLYGON);
			}
			
			// find the last opening brakest first closing bracket
			int start = wkt.lastIndexOf("(")+1;
			int end = wkt.indexOf(")");
			
			// if not found quit
			if (start == 0 || end < 0) {
				throw new IllegalArgumentException("Illegal WKT, format error");
			}
			
			// split the values
			String[] values = wkt.substring(start, end).split(",");
			
			// construct the geometry
			for (String value : values) {
				// Entries are not trimmed. A space after a comma leaves a blank first token, and
				// parseDouble then throws NumberFormatException. On a POINT only the last entry
				// survives.
				retval.add(value);
			}
		}
		return retval;
    }

    public static BasicGeometry fromWKT(String wkt) {
    	BasicGeometry retval = new BasicGeometry(POINT);
    	fromWKT(retval, wkt);
    	return retval;
    }
    /**
     * This sets an x, y point, which can be consecutive for LINES and
     * POLYGONS, while only the last coordinate is taken for POINTs.
     * This method is just a convenience helper that creates a Point
     * object based on the given values x, y.
     * 
     * This method always appends new coordinate pairs
     * 
     * 
     * @param x x coordinate of new point
     * @param y y coordinate of new point
     * @return the BasicGemetry to usage inline
     */
    public BasicGeometry add(double x, double y) {
    	add(new Point(x,y));
    	return this;
    }

    /**
     * This sets a provided point p, which can be consecutive for LINES and
     * POLYGONS, while only the last coordinate is taken for POINTs.
     * A new Point is created based on a clone of the given Point.
     * 
     * This method always appends new coordinate pairs
     * 
     * @param p Point with new coordinates
     * @param return the BasicGemetry to usage inline
     */
    public BasicGeometry add(Point p) {
    	return add(p, false);
    }

    /**
     * This sets a provided point p, which can be consecutive for LINES and
     * POLYGONS, while only the last coordinate is taken for POINTs.
     * A new Point is created based on a clone of the given Point.
     * The new vertex is always snapped to an existing one within the
     * snap distance (see setSnapdistance).
     * 
     * This method always appends new coordinate pairs
     * 
     * @param p 			Point with new coordinates, should not be null
     * @param snapto        not evaluated, snapping is always applied
     * @param return the BasicGemetry to usage inline
     */
    public BasicGeometry add(Point p, boolean snapto) {
    	// create a clone of that point
    	Point clone = new Point(p);
    	
    	// snap the vertex to an existing vertex, when given distance reached
    	for (Point snap: points) {
    		// The loop does not stop at the first hit, so when several vertices are within range,
    		// the last one in the list wins. The test is strict, so a snap distance of 0 disables
    		// snapping.
    		if (snap.distance(clone) < snapDistance) {
    			// snap this one to that
    			clone.x = snap.x;
    			clone.y = snap.y;
    		}
    	}
    	// take the type into consideration
    	if (type == POINT) {
    		// A POINT holds at most one vertex; each add replaces it.
    		points.clear();
    	}
    	// finally add the clone
    	points.add(clone);
    	
    	return this;
   }

    
    /**
     * This adds a point parsed from the given String.
     * The values can be separated by "," or " ".
     * 
     * @param coords two values (eg x coordinate and y coordinate) separated by "," or " "
     * @return the BasicGeometry to usage inline
     */
    public BasicGeometry add(String coords) {
    	String[] values = null;
    	String splitter = null;
    	
    	// Space is tested before comma, so "1, 2" splits into "1," and "2" and parseDouble throws.
    	// Input with neither separator adds nothing and raises no error. A single token throws
    	// ArrayIndexOutOfBoundsException.
    	if (coords.contains(" ")) {
    		// try spliting by whitespace
    		splitter  = " ";
    		values = coords.split(splitter);
    	} else if (coords.contains(",")) {
    		// try spliting by comma
    		splitter  = ",";
    		values = coords.split(splitter);
    	}
    	
    	// check for no coordinates
    	
    	if (values != null) {
    		// now add the coordinates as double - any parse exception is intentionally thrown
    		// for not wrong formated date
    		add(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
    	}
    	
    	return this;
   }

    /**
     * This resets the geometry to an empty object.
     * Type and status will stay untouched.
     */
    public void clear() {
    	// Only points and label are reset; id, offsets and label point remain.
    	points.clear();
    	label = null;
     }
    
    public boolean doMoveIconWithLabel() {
    	return this.moveIconWithLabel;
    }

    /**
     * boolean to indicate whether vertices should be shown on screen
     * @return
     */
    public boolean doShowVerteces() {
    	return showverteces;
    }
    
    /**
	 * Calculates the total box which covers all
	 * points from the list.
	 * 
	 * @return Box2D
	 */
	public Box2D getBox() {
		// NaN marks "not set yet". An empty geometry gives a box of NaN values.
		double minx = Double.NaN;
		double maxx = Double.NaN;
		double miny = Double.NaN;
		double maxy = Double.NaN;
		
		// iterate through all points
		for (Point p: points) {
			if (Double.isNaN(minx) || minx > p.x) minx = p.x;
			if (Double.isNaN(maxx) || maxx < p.x) maxx = p.x;
			if (Double.isNaN(miny) || miny > p.y) miny = p.y;
			if (Double.isNaN(maxy) || maxy < p.y) maxy = p.y;
		}
		return new Box2D(minx, maxy,
				maxx, miny
		);
	}
	
    /**
	 * Calculates the center of the box which covers all
	 * points from the list.
	 * 
	 * @return Point
	 */
	public Point getCenterPoint() {
		// Center of the bounding box, not the centroid. (0,0),(10,0),(0,2) gives (5,1). Empty
		// gives (NaN,NaN).
		double minx = Double.NaN;
		double maxx = Double.NaN;
		double miny = Double.NaN;
		double maxy = Double.NaN;
		
		// iterate through all points
		for (Point p: points) {
			if (Double.isNaN(minx) || minx > p.x) minx = p.x;
			if (Double.isNaN(maxx) || maxx < p.x) maxx = p.x;
			if (Double.isNaN(miny) || miny > p.y) miny = p.y;
			if (Double.isNaN(maxy) || maxy < p.y) maxy = p.y;
		}
		return new Point((maxx+minx)/2.,
				(maxy+miny)/2.);
	}
	
	public float getFill() {
        return fill;
    }

    public Point getFirstPoint() {
        return getPoint();
    }

    public long getId () {
    	return id;
    }
    
	/**
     * @return the label
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * @return a <code>Point</code>
     */
    public Point getLabelOffset() {
        return labeloffset;
    }

    /**
     * @return the labelpoint
     */
    public Point getLabelpoint() {
        return labelpoint;
    }
    

    public Point getLastPoint() {
        if (points.isEmpty())
            return null;
        return points.get(points.size() - 1);
    }

    /**
     * Returns the length of the geometry as calculated by JTS.
     * @return the length of the geometry, 0 for less than two points
     */
    public double getLength() {
        // For polygon types JTS returns the perimeter, including the closing edge.
        if (points.size() > 1) {
        	return toJTS().getLength();
        } else {
            return 0;
        }
    }
    
    public Point getPoint() {
    	if (size() == 0) {
    		return null;
    	}
    	
    	return points.get(0);
    }
    
    /**
     * Returns a point located on the line at the specified distance.
     * <br>Distance is the distance along the line starting from the beginning to the place where the point has to be located
     * @param distance distance along the line where to find the point
     * @return a point geometry or null if distance does not fall on the line
     */
    public Point getPointOnLine(double distance) {
    	return getPointOnLine(distance, 0.);
    }

    /**
     * Returns a point located on the line at the specified distance and offset.
     * <br>Distance is the distance along the line starting from the beginning to the place where the point has to be located
     * <br>Offset is the perpendicular distance from the line that can be used in deconfliction of icons and labels; only positive offsets are applied
     * @param distance distance along the line where to find the point
     * @param offset perpendicular deflection from the line
     * @return a point geometry or null if distance does not fall on the line
     */
    public Point getPointOnLine(double distance, double offset) {
        Point from = null;
        double total = 0;
        int i = 0;
        // Walks segments and sums their lengths. The segment where the running total first reaches
        // distance is used, and the point steps back from its end by total minus distance. For
        // (0,0)→(10,0) and distance 4: (10,0) plus 6*(-10)/10 in x gives (4,0).
        for (Point p: points) {
            if (from != null) {
                double lsize = p.distance(from);
                total += lsize;
               // The last segment is always taken. A distance beyond the total length is extended
               // past the end: distance 12 gives (12,0) in the example. null is returned only for
               // fewer than two points.
               if (distance <= total || i == points.size()-1) {
               	// we got the chunk to add the percent of
            	double dx = from.x - p.x;
            	double dy = from.y - p.y;
               	Point res = new Point(p);
               	res.translate((total - distance)*dx/lsize, (total - distance)*dy/lsize);
               	// For (0,0)→(10,0) an offset of 2 moves the result to y = -2. Zero or negative
               	// offsets are ignored.
               	if (offset > 0) 
               		res.translate(-offset*dy/lsize, offset*dx/lsize);
               	return res;
               }
            }
            from = new Point(p.x, p.y);
            i++;
        }
        return null;
    }

    /**
     * Returns the live list; changes affect this geometry.
     */
    public ArrayList<Point> getPoints() {
        return points;
    }

    public Object getReference() {
        return reference;
    }

    public float getSizeFactor() {
		return sizeFactor;
	}

	public int getStatus() {
		return status;
	}
	
	public int getType() {
		return type;
	}
	
    /**
     * @return true, if a label exists
     */
    public boolean hasLabel() {
    	return (label != null) && !"".equals(label);
    }
    
    public boolean hasLabelOffset() {
        return labeloffset != null;
    }
    
    
    public boolean hasLabelpoint() {
        return labelpoint != null;
    }

    public boolean isOfType(int otype) {
    	return this.type == otype;
    }
    
    public boolean isOff() {
    	return getStatus() == BasicGeometry.STATUS_OFF;
    }
    
    public boolean isPoint() {
    	// Counts vertices only and ignores the type.
    	return points.size() == 1;
    }

    public boolean isSelectable() {
    	return this.selectable;
    }

    public boolean isSelected() {
    	return getStatus() == BasicGeometry.STATUS_SEL;
    }
    
    public void removeLast() {
        if (points.size() > 0)
            points.remove(points.size() - 1);
    }

    /**
     * Returns a copy with the same id. With a null grid the copy is untransformed.
     */
    public BasicGeometry retransform(int height, GridGeometry grid) {
		// transform the internal geometry
		BasicGeometry copy = new BasicGeometry(this, true);
		retransform(copy, height, grid);
    	
		// return the result
		return copy;
    }

    public void retransform(BasicGeometry retval, int height, GridGeometry grid) {
    	// check the grid
    	if (grid != null) {
			// World to image, the inverse of transform. The height argument is not used. With
			// corner (1000,2000), cell size 10 and image height 100, the point (1050,2300) becomes
			// (5,70). labeloffset is not transformed.
			int imgheight = grid.getHeight();
			
    		ArrayList<Point> list = new ArrayList<Point>();
        	for (Point p: points) {
    			// iterate through all given points and transform it
    			list.add(new Point((p.x-grid.getCorner().x)/grid.getCellSizeX(), imgheight -
    					(p.y-grid.getCorner().y)/grid.getCellSizeY()));
    		}
        	
        	// add the new ListP[] to the output geom
        	retval.points = list;
        	// transform the label point only if it is set
        	if (this.labelpoint != null) {
        		retval.labelpoint = new Point((labelpoint.x-grid.getCorner().x)/grid.getCellSizeX(), imgheight -
        				(labelpoint.y-grid.getCorner().y)/grid.getCellSizeY());
        	}
        }
    }
    
	public void rotate(double px, double py, double angle) {
		for (Point p: points) {
			double x = p.x - px;
			double y = p.y - py;
			
			double l = Math.sqrt(x*x + y*y);
			
			double a = Math.atan2(y, x);
			
			// rotate
			a += angle;
			
			p.setX(px + (l*Math.cos(a)));
			p.setY(py + (l*Math.sin(a)));
		}
	}
	
    /**
     * This transforms the BasicGeometry by scaling it to the given scale.
     * 
     * @param scale the scale to scale with
     */
    public BasicGeometry scale(double scale) {
		// Scales about the origin, not the center, in place: (2,3) by 2 becomes (4,6). The label
		// point is left unchanged.
		for (Point p: points) {
			p.setX(p.getX() * scale);
			p.setY(p.getY() * scale);
    	}
		return this;
	}
    
    public void setFill(float fill) {
        this.fill = fill;
    }
    
    /**
     * This sets the given id.
     * 
     * @param id
     */
    public void setId(long id) {
    	this.id = id;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    public void setLabelOffset(double x, double y) {
        this.labeloffset = new Point(x, y);
    }
    
    /**
     * @param labelpoint the labelpoint to set
     */
    public void setLabelpoint(Point labelpoint) {
        this.labelpoint = labelpoint;
    }
    
    public void setMoveIconWithLabel(boolean move) {
        this.moveIconWithLabel = move;
    }
    
    /**
     * Sets the next free id from the shared counter
     * and increases the counter by one.
     */
    public final synchronized void setNextId() {
    	synchronized (BasicGeometry.class) {
    		id = nextid;
    		nextid++;
    	}
    }
    
	private Object reference;

    public void setReference(Object reference) {
		this.reference = reference;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	public void setSelected() {
		setStatus(BasicGeometry.STATUS_SEL);
	}
	
	
	public boolean setSelected(boolean selected) {
		// store
		int originalstatus = getStatus();
		// Returns whether the selection state changed. Deselecting always sets STATUS_ON, so an
		// OFF geometry becomes visible while this returns false.
		boolean change = (originalstatus == BasicGeometry.STATUS_SEL && !selected)
				|| (originalstatus != BasicGeometry.STATUS_SEL && selected);
		// set
		setStatus(selected ? BasicGeometry.STATUS_SEL : BasicGeometry.STATUS_ON);
		
		return change;
	}
	
	public void setShowVerteces(boolean showverteces) {
		this.showverteces = showverteces;
	}
	
	public void setSizeFactor(float sizeFactor) {
		this.sizeFactor = sizeFactor;
	}

	public void setSnapdistance(double snapto) {
		this.snapDistance = snapto;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setType(int type) {
		this.type = type;
	}


	public int size() {
		return points.size();
	}
	
	public Geometry toJTS() {
		Geometry g = null;
		
		// create the JTS geometry
		GeometryFactory factory = new GeometryFactory();
		
		if (!getPoints().isEmpty()) {
			int size = size();
			// Polygon types need one extra slot for the closing coordinate.
			Coordinate[] coords = new Coordinate[
			                                     isOfType(BasicGeometry.POLYGON) || isOfType(BasicGeometry.POLYGONFILL)? size + 1 : size];
				
			// place the data pairlist into the given array
			int pos = 0;
			for (Point p: getPoints()) {
				coords[pos] = new Coordinate(p.x, p.y);
				pos++;
			}

			if (isOfType(BasicGeometry.POINT)) {
				g = factory.createPoint(new Coordinate(points.get(0).x, points.get(0).y)); 
			} else if (isOfType(BasicGeometry.LINE) || isOfType(BasicGeometry.ARROW) || isOfType(BasicGeometry.CLOUD) || isOfType(BasicGeometry.STAR) || isOfType(BasicGeometry.CIRCLE)) {
				g = factory.createLineString(coords);
			} else if (isOfType(BasicGeometry.POLYGON) || isOfType(BasicGeometry.POLYGONFILL)) {
				// JTS rejects a ring with fewer than four coordinates, so a polygon needs at least
				// three points. An empty geometry or an unlisted type returns null.
				coords[coords.length - 1] = new Coordinate(coords[0].x, coords[0].y);
				
				g = factory.createPolygon(factory.createLinearRing(coords), null); 
			}
		}
		return g;
	}
	
	
	/**
	 * This transforms the BasicGeometry to a readable string output.
	 * 
	 * @return String with the geometry as a string
	 */
	@Override
	public String toString() {
		String s = "";
		String id = " [" + getId() + "]";
		
		switch (type) {
		    case LINE:
		    	s = "LINESTRING" + id + ", " + points.size() + " points";
			    break;
		    case POINT:
		    	// An empty POINT makes getPoint() return null, so this throws
		    	// NullPointerException.
		    	s = "POINT" + id + " " + getPoint().toString();
			    break;
		    case POLYGON:
		    	s = "POLYGON" + id + ", " + points.size() + " points";
			    break;
		    case POLYGONFILL:
		    	s = "POLYGONFILL" + id + ", " + points.size() + " points";
			    break;
		    case ARROW:
		    	s = "ARROW" + id + ", " + points.size() + " points";
			    break;
		    case CIRCLE:
		    	s = "CIRCLE" + id + ", " + points.size() + " points";
			    break;
		    case CLOUD:
		    	s = "CLOUD" + id + ", " + points.size() + " points";
			    break;
		    case STAR:
		    	s = "STAR" + id + ", " + points.size() + " points";
			    break;
		    default:
		    	s = "undefined";
			    break;
		}
		
		return s;
	}
	
    /**
     * Convenience method that returns the WKT out of the geometry
     * as a single line.
     * 
     * such as POINT (30 10), POLYGON((30 20,45 40,10 40,30 20))
     * 
     * TODO: implement GEOEMTRYCOLLECTION and MULTIPOINT
     * 
     * @return String WKT version of the geometry
     */
    public String toWKT() {
    	return toWKT(null);
    }
    
    /**
     * Convenience method that returns the WKT out of the geometry
     * as a single line.
     * The grid geometry is currently not used.
     * 
     * such as POINT (30 10), POLYGON((30 20,45 40,10 40,30 20))
     * 
     * TODO: implement GEOEMTRYCOLLECTION and MULTIPOINT
     * 
     * @param grid a grid geometry
     * @return WKT version of the geometry
     */
     public String toWKT(GridGeometry grid) {
    	StringBuilder wkt = new StringBuilder();
    	boolean first;
    	// copy the points to local
    	ArrayList<Point> ret = getPoints();
    	
    	if (type == POINT) {
    		wkt.append("POINT");
    		if (size() <= 0) {
    			wkt.append(" EMPTY");
    		} else {
	    		// No space after the keyword, e.g. "POINT(30.0 10.0)". Doubles of 10^7 and above
	    		// are printed in E notation, e.g. "1.0E7", which parseDouble in fromWKT still
	    		// reads.
	    		wkt.append("(");
	    		wkt.append(ret.get(0).x);
	    		wkt.append(" ");
	    		wkt.append(ret.get(0).y);
	    		wkt.append(")");
    		}
    	} else if (type == LINE || type == ARROW || type == CIRCLE || type == STAR || type == CLOUD) {
    		wkt.append("LINESTRING");
    		if (size() <= 0) {
    			wkt.append(" EMPTY");
    		} else {
	    		wkt.append("(");
	    		first = true;
	    		for (Point p: ret) {
	    			if (!first) {
	    				wkt.append(",");
	    			}
		    		wkt.append(p.x);
		    		wkt.append(" ");
		    		wkt.append(p.y);
		    		first = false;
	    		}
	    		wkt.append(")");
    		}
    	} else if (type == POLYGON || type == POLYGONFILL) {
    		wkt.append("POLYGON");
    		if (size() > 0) {
	    		wkt.append("((");
	    		first = true;
	    		for (Point p: ret) {
	    			if (!first) {
	    				wkt.append(",");
	    			}
		    		wkt.append(p.x);
		    		wkt.append(" ");
		    		wkt.append(p.y);
		    		first = false;
	    		}
	    		// The list holds the ring open; the first vertex is repeated here to close it.
	    		wkt.append(",");
	    		wkt.append(ret.get(0).x);
	    		wkt.append(" ");
	    		wkt.append(ret.get(0).y);
	    		wkt.append("))");
    		} else {
    			wkt.append(" EMPTY");
    		}
    	}
    	
    	// An unlisted type gives an empty string.
    	return wkt.toString();
    }


	/**
	 * Transforms a vectorial geometry from the image coordinate system to the external world 
	 * coordinate system using the provided grid geometry.
	 * By default (when grid geometry is not set) in the absence of a grid, a copy of this BasicGeometry is returned.
	 * Height is used if transformation varies by height (such as for x-sections), height==0 - unused
	 * @param height
	 * @param grid
	 * @return the transformed geometry object
	 */
	public BasicGeometry transform(int height, GridGeometry grid) {
		// transform the internal geometry
		BasicGeometry retval = null;
		if (grid != null) {
			// image to world. A height of 0 means the grid height. With corner (1000,2000), cell
			// size 10 and height 100, the point (5,70) becomes (1050,2300).
			if (height == 0) height = grid.getHeight();
			
			int imgheight = grid.getHeight();
			
			ArrayList<Point> list = new ArrayList<Point>();
			for (Point p: points) {
				// iterate through all given points and transform it
				list.add(new Point(grid.
						getCorner().x + (p.x*grid.getCellSizeX()),
						grid.getCorner().y + ((height - p.y)*grid.getCellSizeY())
				));
			}
			
			// create the geometry to hold the update data
			retval = new BasicGeometry(list, type);
		} else {
			// Without a grid the copy keeps the id and the coordinates unchanged.
			retval = new BasicGeometry(this, true);
		}
		// Called in both branches so that subclasses can copy their own data. The base version
		// does nothing when grid is null.
		transform(retval, height, grid);
    	
		// return the result
		return retval;
	}
	
	/**
	 * This updates the provided target with the given 
	 * grid transformation data.
	 * Subclasses may override this for copying
	 * additional data over to the target.
	 * 
	 * @param target the target to be updates
	 * @param height the height of the image in pixels ensuring it matches the desired scale.
	 * @param grid the grid geometry to be used ofr transformation. Can be null
	 */
	public void transform(BasicGeometry target, int height, GridGeometry grid) {
		if (grid != null) {
			// Overrides the fresh id given to the new geometry, so the result carries the source
			// id. labelpoint and label offset are not carried over.
			target.id = getId();
			target.setStatus(getStatus());
			target.setSelectable(isSelectable());
			target.setLabel(getLabel());
		}
	}
	
	public void translate(double x, double y) {
		for (Point p: points) {
			p.setX(p.getX()+ x);
			p.setY(p.getY() + y);
    	}
	}
	
	/**
	 * Replaces all points of this basic geometry with the new ones fromt he 
	 * provided one. The points are not copied but just set.
	 * @param geom	the geometryb to get the points from
	 */
	public void updatePoints(BasicGeometry geom) {
		// The list is shared with geom, so later edits through either show in both.
		this.points = geom.getPoints();
	}
}
