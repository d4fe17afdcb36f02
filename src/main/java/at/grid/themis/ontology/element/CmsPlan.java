/*
 * Manages a plan element: its list of uploaded plan images (planfiles), which planfile is current,
 * and a calibration that maps image coordinates to geographic coordinates. A plan is calibrated
 * once through one of the updateCalibration overloads. The first call records the method and the
 * calibrating planfile, then moves the locations linked to this plan through
 * calculateGeoreference. Later calls only store a calibration on a planfile and must use the same
 * method. The geometry field holds the transform currently applied to location positions and is
 * restored in postLoad. Trashing and removal are refused while locations still reference the plan.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.Dimension;
import at.grid.themis.ontology.ThemisApplication;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plan element. Used as container for locations.
 */
public class CmsPlan extends ThemisElement{
    
    /**
     * Transform currently applied to stored location positions. calculateGeoreference reads it as
     * the old transform before replacing it; while null, no retransform step is applied.
     */
    GridGeometry geometry=null;
    /**
     * Cache for getBuilding, filled on first access.
     */
    CmsLocation building=null;
    
    /**
     * Calibration methods, stored in the calibmethod attribute and in CmsPlanCalibration;
     * CALIB_NONE means uncalibrated.
     */
    public final static int CALIB_NONE=0;
    public final static int CALIB_POINTS=1;
    public final static int CALIB_COORDINATES=2;
    public final static int CALIB_WORLDFILE=3;
    
    
    /**
     * Rewrites position and labelposition of each location whose plan relation holds this plan's
     * id. Each WKT geometry is first passed through retransform with the old geometry, if any,
     * then through transform with newGeometry, if any, and written back. The field is replaced and
     * the plan saved only after the loop, because the loop needs the old transform. With a null
     * newGeometry, positions are only retransformed. If the project is not open, nothing changes,
     * not even the field.
     */
    private void calculateGeoreference(GridGeometry newGeometry)
    {
        if (!getProject2().isOpen())
        {
            return;
        }
        
        CmsElement location=getProject2().getDefaultElement("location");        
        CmsSqlSearch search=new CmsSqlSearch(getProject2(), getProject2().getUser(), false);
        search.setElementtypes("location");
        search.addSelectTitle("meta_title");
        search.addSelectAttribute(location.getAttribute("position"));
        search.addSelectAttribute(location.getAttribute("labelposition"));
        search.addWhereRelationId(location.getAttribute("plan"), "=", Long.toString(getId()));
        search.setIgnoreTrash();
        for (DataRecord rec:search.search().getResult())
        {         
            SimpleGeometry geom=SimpleGeometry.fromWKT(rec.getString("position")); 
            SimpleGeometry labelgeom=null;            
            
            String lp=rec.getString("labelposition");  
            // A missing or empty label position is skipped, so only the position column is updated
            // for that row.
            if (lp!=null && !"".equals(lp))
            {
                labelgeom=SimpleGeometry.fromWKT(lp);
            }
            
            if (geometry!=null)
            {
                geom=geom.retransform(0, geometry);            
                if (labelgeom!=null)
                {
                    labelgeom=labelgeom.retransform(0, geometry);                    
                }
            }

            if (newGeometry!=null)
            {
                geom=geom.transform(0, newGeometry);
                if (labelgeom!=null)
                {
                    labelgeom=labelgeom.transform(0, newGeometry);                    
                }                
            }
            
            // Values are written straight to the tdtaEleLocation table, keyed by the element id
            // from meta_id.
            getProject2().getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET position = '"+geom.toWKT()+"' WHERE idElement = "+rec.getLong("meta_id"), true); 
            if (labelgeom!=null)
            {
                getProject2().getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET labelposition = '"+labelgeom.toWKT()+"' WHERE idElement = "+rec.getLong("meta_id"), true);                 
            }
            

        }
        
        geometry=newGeometry;
        save();        
    }
    
    

    /**
     * Marks the current planfile as the one the plan calibration was made on; read back by
     * getCalibPlanfileId and isCurrentPlanfileCalibrationBase.
     */
    private void setCalibPlanfile()
    {
        getLongAttribute("calibplanfile").setValue(getCurrentPlanfileId());
    } 
    
    /**
     * Reads width and height of the first uploaded image and saves them on the planfile; if the
     * image handler returns no dimension, the attributes stay as they were.
     */
    private void updatePlanfileImageDimensions(CmsPlanfile planfile)
    {
       File file=planfile.getUploadAttribute("image").getFirstUploadItemFile(); 
       
        Dimension dim = app.getImageHandler().getImageDimension(file);
        if (dim != null) {
            planfile.getIntegerAttribute("imagewidth").setValue(dim.getWidth());
            planfile.getIntegerAttribute("imageheight").setValue(dim.getHeight());
            planfile.save();
        }        
    }
    
    /**
     * Creates a planfile holding the image, long side and upload date, appends it to the planfiles
     * relation and makes it current.
     */
    public void addPlanFile(File filename, int longside, Date uploadDate) {
        CmsElement planfile = getProject2().createElement("planfile");
        planfile.getUploadAttribute("image").addUpload(filename);
        planfile.getIntegerAttribute("longside").setValue(longside);
        planfile.getDateAttribute("uploaddate").setDate(uploadDate);
        getRelationAttribute("planfiles").add(planfile);
        setCurrentPlanfile(planfile.getId());
    }

    @Override
    public void applyIdMapping(long oldId, long newId, boolean saveToDatabase) {
        // References are remapped only when saving to the database. A calibplanfile or
        // currentplanfile equal to oldId is replaced by newId.
        if (saveToDatabase) {
            if (getLongAttribute("calibplanfile").getLong() == oldId) {
                getLongAttribute("calibplanfile").setValue(newId);
            }
            if (getLongAttribute("currentplanfile").getLong() == oldId) {
                getLongAttribute("currentplanfile").setValue(newId);
            }
        }
    }
    
    
    public void deleteCurrentPlanfile()
    {        
        // With fewer than two planfiles nothing is deleted, so this method never removes the last
        // one. Afterwards the first remaining planfile becomes current.
        if (getPlanfiles().size()<2)
        {
            return;
        }
        
        long id=getCurrentPlanfileId();
        
        
        getRelationAttribute("planfiles").delete(id);

        setCurrentPlanfile(getRelationAttribute("planfiles").getFirstElementId());
    }
    
    @Override
    protected void finishCopy() {
        super.finishCopy();                        
        // The sort key starts as the element id, narrowed to int.
        getIntegerAttribute("sort").setValue((int)getId());
    }

    public CmsLocation getBuilding() {
        if (getRelationAttribute("building").isEmpty()) {
            return null;
        }
        // Loaded once and kept; later calls return the cached element as long as the relation is
        // non-empty.
        if (building == null) {
            building = (CmsLocation) getRelationAttribute("building").getFirstElement().getElement();
        }
        return building;
    }

    public long getBuildingId() {
        return getRelationAttribute("building").getFirstElementId();
    }

    public int getCalibMethod() {
        // Plans without a calibmethod attribute count as uncalibrated.
        if (hasAttribute("calibmethod"))
        {
            return getIntegerAttribute("calibmethod").getIntValue();
        }
        
        return CALIB_NONE;        
    }
    
    /**
     * Looks up the planfile named by calibplanfile within the planfiles relation.
     */
    public CmsPlanfile getCalibPlanfileElement() {
        long id=getLongAttribute("calibplanfile").getLong();
        return (CmsPlanfile)getRelationAttribute("planfiles").getFullElement(id); 
    }
    
    public long getCalibPlanfileId()
    {
        if (hasAttribute("calibplanfile"))
        {
            return getLongAttribute("calibplanfile").getLong();
        }
        // -1 signals that the attribute is absent.
        return -1;        
    }
    
    /**
     * Falls back to the last planfile of the relation without storing it as current. If the
     * relation is empty, it creates a new planfile and makes it current. Many getters here call
     * this, so merely reading the plan can create a planfile.
     */
    public CmsPlanfile getCurrentPlanfileElement() { 
        long id=getCurrentPlanfileId();
        CmsPlanfile planfile=(CmsPlanfile)getRelationAttribute("planfiles").getFullElement(id);

        // no current planfile set? try to retrieve last one
        if (planfile==null)
        {
            CmsElementSummary eleLast=getRelationAttribute("planfiles").getLastElement();
            if (eleLast!=null)
            {
                planfile=(CmsPlanfile)getRelationAttribute("planfiles").getFullElement(eleLast.getId());
            }
        }
        
        // nothing found? create a new planfile
        if (planfile==null)
        {            
            planfile=(CmsPlanfile)getProject2().createElement("planfile");
            getRelationAttribute("planfiles").add(planfile);
            setCurrentPlanfile(planfile.getId());            
        }
            
        // A width of 0 is taken as not yet measured; planfiles without an upload stay at 0.
        if (planfile.getIntegerAttribute("imagewidth").getIntValue()==0 && planfile.getUploadAttribute("image").size()>0)
        {
            updatePlanfileImageDimensions(planfile);
        }
        
        return planfile;
    }
    
    public long getCurrentPlanfileId() {
        return getLongAttribute("currentplanfile").getLong();
    }
    
    public String getCurrentPlanfileName()
    {
        CmsPlanfile planfile=getCurrentPlanfileElement();
        if (planfile!=null)
        {
            return planfile.getUploadAttribute("image").getFirstUploadItemName();
        }
        return null;
    }

    public String getFilename() {
        // Example: building "Main" and plan "Floor 1" give "Main_Floor 1"; without a building,
        // only the plan title is used.
        String b = getRelationAttribute("building").getFirstElementTitle();
        if (b == null) {
            return getTitle();
        } else {
            return b + "_" + getTitle();
        }
    }
    
    public GridGeometry getGeometry()
    {
        return geometry;
    }
    
    /**
     * If the plan is calibrated and the current planfile has a calibration, its geometry is returned.
     * Otherwise the image size is used as extent, with origin 0,0 and cell size 1.
     */
    public GridGeometry getPlanExtent()
    {
        CmsPlanfile planfile=getCurrentPlanfileElement();
        
        CmsPlanCalibration calib=planfile.getCalibration();
        // Both checks are needed: the plan must have a calibration method and the current planfile
        // its own calib value. Example fallback: a 2000 x 1500 image gives a 2000 x 1500 grid at
        // origin 0,0 with cell size 1.
        if (isCalibrated() && calib!=null)
        {            
            return calib.toGeometry();      
        }
        else
        {            
            return new GridGeometry(          
                    planfile.getIntegerAttribute("imagewidth").getIntValue(),
                    planfile.getIntegerAttribute("imageheight").getIntValue(),
                    new Coordinates2D(0.0,0.0),
                    1.0);   
        }
    }
    
    /**
     * Returns the file of the current planfile
     */
    public File getPlanFile() {
        CmsElement pl = getCurrentPlanfileElement();
        return (pl==null)?null:pl.getUploadAttribute("image").getFirstUploadItemFile();
    }

    /**
     * Returns the file name of the current planfile
     */
    public String getPlanFileName() {
        CmsElement pl = getCurrentPlanfileElement();
        return (pl==null)?"":pl.getUploadAttribute("image").getFirstUploadItemName();
    }

    public long getPlanLongside() {
        CmsElement pl = getCurrentPlanfileElement();
        return (pl==null)?0:pl.getIntegerAttribute("longside").getIntValue();
    }

    public List<CmsElementSummary> getPlanfiles() {
        return getRelationAttribute("planfiles").getElements();
    }

    @Override
    public String getSummary() {
        int anum = getRelationAttribute("locations").size();
        // Uses the plural key for every count except one, so zero locations also use
        // text.plan.locations.
        String text = "text.plan.location" + ((anum == 1) ? "" : "s");
        return application.getResourceText(text, app.getLocale());
    }

    @Override
    public String getTitle() {
        return getAttributeValue("title");
    }
    
    public boolean hasGeometry()
    {
        CmsPlanCalibration calib=getCurrentPlanfileElement().getCalibration();
        // Ignores the plan-level method. It is false when the current planfile has no calib value,
        // has CALIB_NONE, or has a worldfile the geometry cannot be built from.
        return calib!=null && calib.toGeometry()!=null;
    }
       
    public boolean isCalibrated()
    {
        return getCalibMethod()!=CALIB_NONE;
    }
    
    public boolean isCurrentPlanfileCalibrated()
    {
        CmsPlanCalibration calib=getCurrentPlanfileElement().getCalibration(); 
        // Checks the planfile's own calibration, not the plan's calibmethod.
        return calib!=null && calib.getMethod()!=CALIB_NONE;
    }
    
    public boolean isCurrentPlanfileCalibrationBase()
    {
        // True only for the planfile on which the plan calibration was first made.
        return isCalibrated() && getCurrentPlanfileId()==getCalibPlanfileId();
    }
    
    @Override
    public String moveToTrash() {
        // While locations remain, a warning with their count is shown and an empty string is
        // returned instead of the superclass result.
        if (getRelationAttribute("locations").isEmpty()==false) {
            ThemisApplication.getInstance().getDialog().showWarningDialog("Es sind noch " + getRelationAttribute("locations").size() + " Gegenst\u00e4nde in diesem Plan definiert, der Plan kann nicht gel\u00f6scht werden!");            
            return "";
        }
        return super.moveToTrash();
    }

    @Override
    protected void postCreate() {
        super.postCreate();
        getIntegerAttribute("sort").setValue((int)getId());        
        // New plans sort by their id and get a default long side of 5000.
        getIntegerAttribute("longside").setValue(5000);
    }

    @Override
    protected void postLoad() {
        // Restores the geometry field so a later calculateGeoreference retransforms from the
        // current state; the field stays null when the planfile has no calib value.
        CmsPlanfile planfile=getCurrentPlanfileElement();
        
        if (planfile!=null)
        {
            CmsPlanCalibration calib=planfile.getCalibration();
            geometry=(calib!=null)?calib.toGeometry():null;
        }
    }

    @Override
    protected void preSave() {
        super.preSave();
        long bid = getRelationAttribute("building").getFirstElementId();
        // The building title is copied into buildingtitle only when a building is linked, which
        // means its id is positive.
        if (bid>0)
        {
            setAttributeValue("buildingtitle", application.getDatastorage().getElementAttribute(bid, "title"));        
        }
        
        // Locations are reloaded from storage before saving, and the current event, if any, is
        // added to the event relation.
        reloadLocations();
        CmsEvent event = app.getProject().getCurrentEvent();
        if (event != null) {
            getRelationAttribute("event").add(event);
        }
    }

    public void reloadLocations() {
        application.getDatastorage().loadElementRelation(this, getRelationAttribute("locations"));
    }

    @Override
    public void remove() {        
        // Same guard as moveToTrash: with remaining locations, only the warning is shown and the
        // element is kept.
        if (getRelationAttribute("locations").isEmpty()==false) {
            ThemisApplication.getInstance().getDialog().showWarningDialog("Es sind noch " + getRelationAttribute("locations").size() + " Gegenst\u00e4nde in diesem Plan definiert, der Plan kann nicht gel\u00f6scht werden!");            
        }
        else
        {
            super.remove();
        }
    }
    
    public void removeCalibration() {
        // Order matters here. calculateGeoreference still sees the old geometry and retransforms
        // the locations before the method is reset. setCalibMethod accepts CALIB_NONE even on a
        // calibrated plan. Each planfile then loses its calib attribute.
        calculateGeoreference(null);
        setCalibMethod(CALIB_NONE);
        
        Collection<CmsElement> planfiles = getRelationAttribute("planfiles").getFullElements();
        for (CmsElement pl2:planfiles)
        {
            ((CmsPlanfile)pl2).removeCalibration();
        }       
    }
    
    public void setCalibMethod(int method)
    {
        // A calibrated plan may only be reset to CALIB_NONE or set to its current method; any
        // other value throws.
        if (isCalibrated() && method!=CALIB_NONE && method!=getCalibMethod())
        {
            throw new IllegalStateException("Plan is already calibrated");
        }        

        getIntegerAttribute("calibmethod").setValue(method);
    }
    
    public void setCurrentPlanfile(long id) {
        getLongAttribute("currentplanfile").setValue(id);
    }
    
    
    public void setPlanLongside(int pixel)
    {       
        // Changes only the current planfile's long side; the plan's own longside attribute from
        // postCreate is untouched.
        CmsElement pl2 = getCurrentPlanfileElement();            
        if (pl2 != null)
        {
            pl2.getIntegerAttribute("longside").setValue(pixel);              
        }
    }
    
    /**
     * The point parameters are the geographic coordinates matched to the two plan points.
     */
    public void updateCalibration(int method, double planX1, double planY1, double planX2, double planY2, double pointX1, double pointY1, double pointX2, double pointY2) {
        CmsPlanfile planfile = getCurrentPlanfileElement();
        
        // Dimensions are measured first because the geometry built from this calibration depends
        // on the image height.
        if (planfile.getIntegerAttribute("imageheight").getIntValue()==0)
        {
            updatePlanfileImageDimensions(planfile);    
        }
                        
        CmsPlanCalibration calib=new CmsPlanCalibration(planX1, planY1, planX2, planY2, pointX1, pointY1, pointX2, pointY2, planfile.getIntegerAttribute("imagewidth").getIntValue(),planfile.getIntegerAttribute("imageheight").getIntValue());
        // The points constructor leaves the method at -1, so it is set before toGeometry runs.
        calib.setMethod(method);
        
        
        
        updateCalibration(method, planfile, calib, calib.toGeometry());
        
        
        
    }
    
    /**
     * Only the first calibration of a plan sets the method, records the calibrating planfile and
     * moves locations to the new geometry. Later calls must pass the same method, otherwise
     * IllegalArgumentException is thrown. They only store calib on the given planfile, leaving
     * locations unchanged. setCalibPlanfile records the current planfile, and both callers here
     * pass the current one.
     */
    public void updateCalibration(int method, CmsPlanfile planfile, CmsPlanCalibration calib, GridGeometry geometry)
    {
         // set method if not already set
        boolean calc=false;
        if (!isCalibrated())
        {
            setCalibMethod(method);
            calc=true;
            setCalibPlanfile();
        }
        else
        {
            if (getCalibMethod()!=method)
            {
                throw new IllegalArgumentException("Calibration method mismatch");
            }
        }
        
        
        if (calc)
        {
            calculateGeoreference(geometry);
        }
        
        
        // set the calibration (of the planfile)         
        planfile.setCalibration(calib);            
    }
    
    
    /**
     * Builds both a geometry and a calibration from the worldfile text and the current planfile's
     * image size. Any exception is logged at SEVERE and not rethrown, so the caller gets no sign
     * of failure.
     */
    public void updateCalibration(String worldfile) {
        try
        {
            CmsPlanfile planfile = getCurrentPlanfileElement();          
            GridGeometry geom=new GridGeometry(worldfile, planfile.getIntegerAttribute("imagewidth").getIntValue(),planfile.getIntegerAttribute("imageheight").getIntValue());
            CmsPlanCalibration calib=new CmsPlanCalibration(worldfile, planfile.getIntegerAttribute("imagewidth").getIntValue(),planfile.getIntegerAttribute("imageheight").getIntValue());
            updateCalibration(CALIB_WORLDFILE, planfile, calib, geom);                                             
        }
        catch(Exception ex)
        {
            Logger.getLogger(CmsPlan.class.getName()).log(Level.SEVERE, null, ex);
        }                
    }

          
}
