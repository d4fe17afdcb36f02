/*
 * Holds one planfile calibration together with the image size: either two plan-image points paired
 * with two geographic points, or a worldfile text. CmsPlanfile stores it as a comma-separated
 * string produced by toString. It reads that string back through fromString, which picks the kind
 * by the number of values. toGeometry turns the calibration into the GridGeometry that CmsPlan
 * applies to locations.
 */
package at.grid.themis.ontology.element;

import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.util.Util;

import java.io.IOException;

/**
 * Object for a calibrated plan-image. Including gecoordinates and image size.
 */
public class CmsPlanCalibration {
    
    /**
     * Stays -1 until set; fromString and the worldfile constructor set it, the points constructor
     * does not.
     */
    int method=-1;
    
    double planX1;
    double planY1;
    double planX2;
    double planY2;
    
    double geoX1;
    double geoY1;
    double geoX2;
    double geoY2;
    
    int imageWidth;
    int imageHeight;
    
    String worldfile;
    
    
    /**
     * Constructor for a calibration by points
     */
    public CmsPlanCalibration(double planX1, double planY1, double planX2, double planY2, double geoX1, double geoY1, double geoX2, double geoY2, int imageWidth, int imageHeight)
    {
        this.planX1=planX1;
        this.planY1=planY1;
        this.planX2=planX2;
        this.planY2=planY2;
        this.geoX1=geoX1;
        this.geoY1=geoY1;
        this.geoX2=geoX2;
        this.geoY2=geoY2;
        this.imageWidth=imageWidth;
        this.imageHeight=imageHeight;
    }
    
    /**
     * Constructor for a calibration by worldfile
     */
    public CmsPlanCalibration(String worldfile, int imageWidth, int imageHeight)
    {
        this.worldfile=worldfile;
        this.method=CmsPlan.CALIB_WORLDFILE;
        this.imageWidth=imageWidth;
        this.imageHeight=imageHeight;
    }
    
    
    public static CmsPlanCalibration fromString(String string)
    {
        // Null or empty input gives an all-zero calibration with CALIB_NONE.
        if (string == null || "".equals(string)) {
            CmsPlanCalibration calib=new CmsPlanCalibration(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            calib.method = CmsPlan.CALIB_NONE;
            return calib;
        }
        
        String values[]=string.split(",");
        
        // Exactly three values are width, height and worldfile. Otherwise values 0 to 5 are width,
        // height and the two plan points. Ten or more values add the two geographic points and
        // give CALIB_COORDINATES. Any other count gives CALIB_POINTS with geographic corners fixed
        // at 0,0 and 100,100. A non-numeric field throws NumberFormatException.
        if (values.length==3)
        {
            return new CmsPlanCalibration(values[2], Integer.parseInt(values[0]), Integer.parseInt(values[1])); 
        }
        else
        {
            CmsPlanCalibration calib=new CmsPlanCalibration(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            if (values.length>=6)
            {
                calib.imageWidth=Integer.parseInt(values[0]);
                calib.imageHeight=Integer.parseInt(values[1]);
                
                calib.planX1=Double.parseDouble(values[2]);
                calib.planY1=Double.parseDouble(values[3]);
                calib.planX2=Double.parseDouble(values[4]);
                calib.planY2=Double.parseDouble(values[5]);
            }
                      
            if (values.length>=10)
            {
                calib.method=CmsPlan.CALIB_COORDINATES;
                
                calib.geoX1=Double.parseDouble(values[6]);
                calib.geoY1=Double.parseDouble(values[7]);
                calib.geoX2=Double.parseDouble(values[8]);
                calib.geoY2=Double.parseDouble(values[9]);  
            }
            else
            {
                calib.method=CmsPlan.CALIB_POINTS;
                
                calib.geoX1=0;
                calib.geoY1=0;
                calib.geoX2=100;
                calib.geoY2=100;   
            }
            
            return calib;
        }    
    }
    
    
    
    void setMethod(int method) {
        this.method=method;
    }

    public double getGeoX1() {
        return geoX1;
    }

    public double getGeoX2() {
        return geoX2;
    }

    public double getGeoY1() {
        return geoY1;
    }

    public double getGeoY2() {
        return geoY2;
    }

    public int getMethod() {
        return method;
    }

    public String getPlan1String() {
        return Util.round(planX1, 1) + " / " + Util.round(planY1, 1);
    }

    public String getPlan2String() {
        return Util.round(planX2, 1) + " / " + Util.round(planY2, 1);
    }
    
    
    public double getPlanX1() {
        return planX1;
    }

    public double getPlanX2() {
        return planX2;
    }

    public double getPlanY1() {
        return planY1;
    }

    public double getPlanY2() {
        return planY2;
    }    

    public String getWorldfile() {
        return worldfile;
    }    
          

    
    public GridGeometry toGeometry()
    {
        if (method==CmsPlan.CALIB_NONE)
        {            
            return null;
        }
        
        // A worldfile the GridGeometry constructor rejects yields null instead of an exception.
        if (method==CmsPlan.CALIB_WORLDFILE)
        {
            try {
                return new GridGeometry(worldfile, imageWidth, imageHeight);
            } catch (Exception ex) {
                return null;
            }
        }
            
        // Scale per axis is the geographic span divided by the plan span between the two points.
        // Example: plan points 0,0 and 100,50 with geographic points 1000,2000 and 1200,2100 give
        // sx 2 and sy 2.
        double sx=(geoX2-geoX1)/(planX2-planX1);
        double sy=(geoY2-geoY1)/(planY2-planY1);        
        
        // Origin x is where plan x 0 lands. Origin y adds to geoY1 the scaled distance from point
        // 1 to the image height. With imageHeight 50 in the example, rx is 1000 and ry is 2000 +
        // 50 * 2 = 2100. The y cell size is passed negated.
        double rx=geoX1-planX1*sx;    
        double ry=geoY1+((double)imageHeight-planY1)*sy;          
      
       Coordinates2D oc=new Coordinates2D(rx,ry);        
       
       return new GridGeometry(imageWidth, imageHeight, oc, sx, -sy);              
    }
    
    @Override
    public String toString()
    {
        // Points calibrations write seven values, which fromString reads back as CALIB_POINTS.
        // Worldfile calibrations write three values. Every other method, including
        // CALIB_COORDINATES and CALIB_NONE, writes all ten.
        switch (method)
        {
            case CmsPlan.CALIB_POINTS:
                return imageWidth+","+imageHeight+","+planX1+","+planY1+","+planX2+","+planY2+","+geoX1;
            
            case CmsPlan.CALIB_WORLDFILE:                
                return imageWidth+","+imageHeight+","+worldfile;
                         
            default:
                return imageWidth+","+imageHeight+","+planX1+","+planY1+","+planX2+","+planY2+","+geoX1+","+geoY1+","+geoX2+","+geoY2;    
              
        }               
    }

          
}
