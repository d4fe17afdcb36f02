package at.grid.gui;

/**
 * A point
 */
public class Point
{
public double x;
public double y;
double coordZ;


  public Point ()
  { x = 0.0;
    y = 0.0;
    coordZ = 0.0;
  }

  /**
   * z keeps its default of 0.0.
   */
  public Point (double x_,double y_)
  { x = x_;
    y = y_;
  }

  public Point (double x_,double y_,double z_)
  { x = x_;
    y = y_;
    coordZ = z_;
  }

  public Point (Point p)
  {
    x = p.getX ();
    y = p.getY ();
    coordZ = p.getZ ();
  }
  /**
   * The integer AWT coordinates become doubles, and z is set to 0.
   */
  public Point (java.awt.Point p)
  {
    x = p.x;
    y = p.y;
    coordZ = 0;
  }


  /** distance between an other point
      @param p point
   */
  public double distance (Point p)
  { double dx = p.getX()-getX();
    double dy = p.getY()-getY();

    return Math.sqrt(dx * dx + dy * dy);
  }

  public double getX ()
  { return x;
  }

  public double getY ()
  { return y;
  }

  public double getZ ()
  { return coordZ;
  }

  /** heading to an other point
    @param p point
   */
  public double heading (Point p)
  { 
    //get direction in degrees starting with mathematical direction;
    // 90 degrees north (like in sini/cosinus)
    double r = 90 - Math.toDegrees(Math.atan2(p.y-y, p.x-x));
    while (r < 0) r = 360+r;
    return r;
  }

  /**
   * Unlike setX and setY, this resets z to 0.
   */
  public void setLocation(double x, double y)
  { this.x = x;
    this.y = y;
    coordZ = 0;
  }
  public void setLocation(Point p)
  { x = p.getX();
    y = p.getY();
    coordZ = p.getZ();
  }

  public void setX (double d)
  { x = d;
  }

  public void setY (double d)
  { y = d;
  }

  public void setZ (double d)
  { coordZ = d;
  }

  /** string representation of point
   */
  public String toString()
  { return "x=" + x + ", y=" + y + ", z=" + coordZ;
  }

  /** translate point
      @param dx translation in X
      @param dy translation in y
   */
  public Point translate (double dx, double dy)
  {
    // The point is changed in place and returned for chaining; z is unchanged.
    x += dx;
    y += dy;

    return this;
  }

  /** Translate a point (polar).
      @param heading direction of translation in degrees
      @param distance distance of translation
   */
  public Point translatePolar (double heading, double distance)
  {
    // This is the inverse of heading(). For example, heading 90 and distance 10 give m = 0, so dx
    // = 10 and dy = 0.
    double m = 90.0 - heading;
    double dx = Math.cos(Math.toRadians(m)) * distance;
    double dy = Math.sin(Math.toRadians(m)) * distance;

    x += dx;
    y += dy;

    return this;
  }
}
