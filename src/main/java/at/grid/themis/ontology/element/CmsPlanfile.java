/*
 * Represents one uploaded plan image whose calibration is kept as a string in the calib attribute,
 * converted by CmsPlanCalibration.fromString and toString.
 */
package at.grid.themis.ontology.element;

import at.grid.util.Util;

import java.util.Date;

/**
 * Object for a single plan file.
 */
public class CmsPlanfile extends ThemisElement{
   
    public CmsPlanCalibration getCalibration()
    {
       // Without a calib value this returns null rather than a CALIB_NONE calibration.
       if (hasAttributeValue("calib"))
       {
        return CmsPlanCalibration.fromString(getAttributeValue("calib"));
       }
       
       return null;
    }    
    
    @Override
    public String getSummary() {
        
        return "";
    }

    @Override
    public String getTitle() {        
        // The title is the first upload's name, or a placeholder when there is none. It is
        // followed by the upload date in brackets, or "-" when no date is set.
        String file = getUploadAttribute("image").size() > 0 ? getUploadAttribute("image").getFirstUploadItem().getName() : "<kein Plan>";
        Date date = getDateAttribute("uploaddate").getDate();
        
        return file + " ["+(date==null?"-":Util.formatDate(date, Util.DATE_READ, application.getTimeZone()))+"]";
    } 
    
    public boolean isCalibrated()
    {
        return getCalibration()!=null && getCalibration().getMethod()!=CmsPlan.CALIB_NONE;
    }
    
    public void removeCalibration() {        
        getAttribute("calib").clear();                
    }
    
    public void setCalibration(CmsPlanCalibration calib)
    {
        setAttributeValue("calib", calib.toString());
    }

    
    @Override
    public String toString()
    {
        return getTitle();
    }
          

}
