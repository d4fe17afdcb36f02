/*
 * Defines integer codes for unit types and distance units, and converts a distance value between
 * units. translate checks that both codes have the same type through getType, then scales through
 * a per-meter factor table.
 */
package at.grid.data;

/**
 * Unit definition class.
 * 
 */
public class Unit
{
    
    public final static int UNKNOWN = 0;
    public final static int DISTANCE = 1;
    public final static int AREA = 2;
    public final static int VOLUME = 3;
    
    public final static int MM = 0;
    public final static int CM = 1;
    public final static int M  = 2;
    public final static int KM = 3;
    public final static int INCH = 4;
    public final static int YARD = 5;
    
    private final static int DISTANCE_MAX = 5;

    /**
     * Indexed by distance unit code, each entry gives how many of that unit make one meter, such
     * as 1000 for MM and 100 for CM.
     */
    private static final double[] toMeter = {1000, 100, 1, 0.001, 
        39.37007874015748, 1.0936132983377078};

    protected Unit()
    {
        // dummy constructor, mainly just as a class container for the unit
        // definitions
    }

    
    public static double cm2inch(double cm)
    {
        // One inch is 2.54 cm.
        return cm / 2.54;
    }
    
    
    public static int getType(int unit)
    {
        // Any code below 100 is treated as a distance, so all six distance codes (0 to 5) return
        // DISTANCE.
        if (unit < DISTANCE*100 && unit < DISTANCE*100)
            return DISTANCE;
        if (unit < AREA*100 && unit < AREA*100)
            return AREA;
        if (unit < VOLUME*100 && unit < VOLUME*100)
            return VOLUME;
        
        return UNKNOWN;
        
    }
    
    public static double inch2mm(double inch)
    {
        return inch * 25.4;
    }
    
    
    public static double translate(int fromUnit, int toUnit, double value)
    {
        // check for same type of data

        if (getType(fromUnit) != getType(toUnit))
        {
            // A mismatch is also raised when a distance code is paired with a code of 100 or more.
            throw new IllegalArgumentException(
                    "Units to translate are not of same type");
        }

        double result = Double.NaN;

        switch (getType(fromUnit))

        {
            case Unit.DISTANCE:
                if (fromUnit <= DISTANCE_MAX && toUnit <= DISTANCE_MAX)
                {
                    // For example, 5 CM to MM gives 1000 * 5 / 100 = 50.
                    result = toMeter[toUnit] * value / toMeter[fromUnit];
                }
                else
                {
                    throw new IllegalArgumentException("Unkown unit definition");
                }
                break;

            // TODO add computing for other data types (area, volume)
            case Unit.AREA:
                // No conversion exists for area and volume yet, so the result stays NaN.
                break;

            case Unit.VOLUME:
                break;

            default:
                throw new IllegalArgumentException("Unkown unit type");
        }

        return result;
    }


}
