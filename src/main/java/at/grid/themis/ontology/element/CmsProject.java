/*
 * Project element whose title falls back to the project folder name. Its adminuser is set on
 * creation from the current user, or on load from the creator id when missing. Its image and logo
 * uploads can be refreshed from an XML document plus zip file.
 */
package at.grid.themis.ontology.element;

import at.grid.themis.ontology.ThemisApplication;

import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Project element holding project title, admin user and project images.
 */
public class CmsProject extends ThemisElement{
   
    @Override
    public String getSummary() {
        
        return "";
    }

    @Override
    public String getTitle() {        
        String t=getAttributeValue("projecttitle");
        if ("".equals(t))
        {
            return ThemisApplication.getInstance().getProject().getProjectFolder().getName();       
        }
        else
        {
            return t;
        }
    }  
    
    @Override
    public void postCreate() 
    {    
        setAttributeValue("adminuser", getProject2().getUser().getUsername());
    }
    
    @Override
    public void postLoad() 
    {    
        // Filled only when no value is stored, by looking up the user for the creator id.
        if (!hasAttributeValue("adminuser"))
        {
            long creatorId=getCreatorId();            
            setAttributeValue("adminuser", getProject2().getDatastorage().checkUser(creatorId));
        }
    }
    
    public void updateUploads(Document doc, ZipFile zipFile)
    {
        if (doc==null)
        {
            return;
        }
        
        // Expects a data child under the root; projectimage and projectlogo are read from it
        // together with the zip file.
        Element rootPresent=doc.getRootElement().getChild("data");    
        
        getUploadAttribute("projectimage").setValue(rootPresent.getChild("projectimage"), zipFile);
        getUploadAttribute("projectlogo").setValue(rootPresent.getChild("projectlogo"), zipFile);        
    }
    
    
}
