/*
 * Axis-aligned rectangle normalised from two corners given in any order.
 */
package at.grid.themis.ontology.element;

/**
 * Axis-aligned rectangle spanned by two corner points.
 */
public class CmsPlanBoundaries {
    
    double minX=0;
    double maxX=0;
    
    double minY=0;
    double maxY=0;
            
    public CmsPlanBoundaries(double x1, double y1, double x2, double y2)
    {
        minX=Math.min(x1, x2);
        minY=Math.min(y1, y2);
        maxX=Math.max(x1, x2);
        maxY=Math.max(y1, y2);
    }
    
    public boolean isWithin(double x, double y)
    {
        // Points on an edge count as inside.
        return (x>=minX && 
                x<=maxX &&
                y>=minY &&
                y<=maxY);        
    }
}
