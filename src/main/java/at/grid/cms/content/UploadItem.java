/*
 * Represents one uploaded file: its metadata (name, size, content type, upload date, owning
 * element, comment, info, attribute code, detail id, free properties) plus the File on disk. Items
 * come from a storage record through create, from a storage load by id, or from a fresh upload
 * whose id is drawn from the "idfileupload" sequence. The status field decides how the file is
 * named and handled: WEBUPLOAD items get the name "<id>_<name>" in the constructor, and moveFile
 * or a record load switch the item to REPOSITORY. Because id and name make up the stored file
 * name, changeId renames the file on disk before storage is updated.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

public class UploadItem
{
   /**
    * Values for status: the constructor picks the on-disk name by WEBUPLOAD, moveFile moves rather
    * than copies only for WEBUPLOAD, and deleteFile removes the file only for REPOSITORY.
    */
   public final static int WEBUPLOAD=1;
   public final static int FILEREFERENCE=2;
   public final static int REPOSITORY=3;
   public final static String TABLE="fileupload";
   
   private CmsApplication app;

   private long id;
   private String name;
   private long filesize;
   private String contenttype;
   private Date uploaddate;
   private long idelement;
   private String elementtype;
   private File file;
   /**
    * True for items built from upload data; create sets it to false for items read from a record.
    */
   private boolean newupload=true;
   private boolean deleted=false;
   private int status;
   private String filecomment;
   private String fileinfo;   
   private String attributecode;
   /**
    * Upload detail id, read from the "iduploaddetail" column.
    */
   private long detail;
   private String md5=null;
   /**
    * Free key/value pairs; create clears them on every load from a record.
    */
   private Properties props=new Properties();
   
   /**
    * On a record read error the item ends with id -1, so isValid returns false.
    */
   public UploadItem(CmsApplication app, DataRecord rs)
   {
      this.app=app;
      create(app, rs);
   }
   
   /**
    * Draws a fresh id first, so the main constructor can build the "<id>_<name>" file name from
    * it.
    */
   public UploadItem(CmsApplication app, File cmsfile, String name, String contenttype, long filesize, Date uploaddate, int status)
   {
      this(app, app.getDatastorage().createId("idfileupload"), cmsfile, name, contenttype, filesize, uploaddate, status);
   }

   /**
    * app is set before the storage call, which fills the fields for the given id and user.
    */
   public UploadItem(CmsApplication app, long id, CmsUser user)
   {
      this.app=app;
      app.getDatastorage().loadUploadItem(this, id, user);
   }

   public UploadItem(CmsApplication app, long id)
   {
      this.app=app;
      app.getDatastorage().loadUploadItem(this, id);
   }
   
   /**
    * idelement -1 marks an item not yet attached to an element; setReference attaches it later.
    */
   public UploadItem(CmsApplication app, long id, File cmsfile, String user_filename, String contenttype, long filesize, Date uploaddate, int status)
   {
      newupload=true;
      this.app=app;
      this.id=id;
      this.name=user_filename;
      this.filesize=filesize;
      this.contenttype=contenttype;
      this.uploaddate=uploaddate;
      this.idelement=-1;
      // For id 42 and name "a.pdf" a WEBUPLOAD item points at cmsfile/42_a.pdf; any other status
      // points at cmsfile/a.pdf.
      if (status==WEBUPLOAD) this.file=new File(cmsfile, createFilename());
      else                   this.file=new File(cmsfile, user_filename);
      this.status=status;
   }
   
   /**
    * The old path is saved before setId because createFilename then builds the name from the new
    * id; e.g. id 7 to 9 with name "x.png" moves dir/7_x.png to dir/9_x.png in the same directory.
    * If the move throws, id and file already hold the new values and storage is not updated.
    */
   public UploadItem changeId(CmsApplication app, long new_id) throws IOException
   {
      String path=file.getAbsolutePath();
      setId(new_id);
      this.file=new File(file.getParentFile(), createFilename());
      java.nio.file.Files.move(java.nio.file.Paths.get(path), java.nio.file.Paths.get(file.getAbsolutePath()));
      app.getDatastorage().updateUploadItem(this);      
      return this;
   }
   
   /**
    * Returns false when this item's name is null; the argument must not be null.
    */
   public boolean compareByNameAndSize(UploadItem item)
   {
      return (getName()!=null && getName().equals(item.getName()) && getFilesize()==item.getFilesize());
   }
   
   /**
    * The copy points at the same file under a new id as a FILEREFERENCE, so no bytes are copied
    * and its name is the current on-disk file name; only the attribute code is carried over, not
    * comment, info or element reference.
    */
   public UploadItem copy(CmsApplication app)
   {
      File file=getFile();      
      if (file==null) return null;   
      UploadItem copy=new UploadItem(app,
                                     app.getDatastorage().createId("idfileupload"), 
                                     file.getParentFile(), 
                                     getFilename(),
                                     getContenttype(),
                                     getFilesize(),
                                     getUploaddate(),                                            
                                     FILEREFERENCE);
      copy.setAttributecode(this.getAttributeCode());
      return copy;
   }
   
   /**
    * Fills every field from a storage record and marks the item as not new.
    */
   public void create(CmsApplication app, DataRecord rs)
   {
      try
      {
         setNew(false);
         setId(rs.getLong("idfileupload"));
         this.name=rs.getString("name");
         this.filesize=rs.getLong("filesize");
         this.contenttype=rs.getString("contenttype");
         this.uploaddate=rs.getDate("uploaddate", TimeZone.getDefault());
         this.idelement=rs.getLong("idelement");
         // An empty elementtype column is resolved from the element id through storage.
         this.elementtype=rs.isEmpty("elementtype")?app.getDatastorage().getElementtypeById(this.idelement):rs.getString("elementtype");
         // The application resolves the stored path for the element type; an IOException here
         // lands in the catch below.
         this.file=app.getUploadFile(this.elementtype, rs.getString("path"));
         // Records read from storage always count as repository items.
         this.status=REPOSITORY;
         this.filecomment=rs.getString("comment");
         this.fileinfo=rs.getString("fileinfo");
         this.attributecode=rs.getString("code");
         this.deleted=rs.getBoolean("deleted", false);
         this.detail=rs.getLong("iduploaddetail");
         this.props.clear();
      }
      catch (IOException e) 
      {
         // Fields set before the failing step keep their values; only the id marks the item
         // invalid.
         setId(-1); // invalid fileupload
         Logger.getLogger(UploadItem.class.getName()).log(Level.SEVERE, "Cannot access file at upload location", e);
      }
   }

   /**
    * Uses the current id and name, e.g. id 42 and name "a.pdf" give "42_a.pdf"; called after setId
    * it yields the new name.
    */
   public String createFilename()
   {
      return getId()+"_"+name;
   }

   /**
    * Only the id changes; the file keeps its old name until moveFile or changeId.
    */
   public void createId()
   {
      this.id=app.getDatastorage().createId("idfileupload");
   }

   public void deleteFile()
   {
      if (getFile().exists())
      {
         // Web uploads and file references keep their file; only repository items are removed.
         if (status==REPOSITORY) getFile().delete();
      }
   }

   public String getAbsolutePath()
   {         
      return getFile().getAbsolutePath();
   }

   public String getAttributeCode()
   {
      return attributecode;
   }

   public String getContenttype()
   {
      return contenttype;
   }

   public String getElementtype()
   {
      return elementtype;
   }

   /**
    * When the stored path is not a regular file, the same file name is looked up under the element
    * type's upload location and returned if it exists there; otherwise, or if that lookup throws,
    * the stored File is returned unchanged and may point at nothing. A null file returns null.
    */
   public File getFile()
   {
      if (file!=null && file.isFile()==false)
      {
         try
         {
            File localizedfile=app.getUploadFile(elementtype, file.getName());
            if (localizedfile.isFile()) return localizedfile;
         }
         catch (IOException e)
         {
        	 // do nothing
         }
      }
      
      return file;
   }

   public String getFileComment()
   {
      return filecomment;
   }

   public String getFileInfo()
   {
      return fileinfo;
   }

   public String getFilename()
   {
      return getFile().getName();
   }

   public long getFilesize()
   {
      return filesize;
   }

   public long getId()
   {
      return id;
   }

   public long getIdelement()
   {
      return idelement;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Opens the resolved file for writing, replacing its contents; the caller must close the
    * stream.
    */
   public OutputStream getOutputStream() throws FileNotFoundException
   {
      return new FileOutputStream(getFile());
   }
   
   public String getProperty(String name, String default_value)
   {
	   return props.getProperty(name,default_value);
   }
   
   public long getUploadDetail()
   {
      return detail;
   }

   public Date getUploaddate()
   {
      return uploaddate;
   }

   /**
    * For example baseurl "/cms" and id 42 give "/cms?action=file&meta_id=42".
    */
   public String getUrl(String baseurl)
   {
      return baseurl+"?action=file&meta_id="+getId();
   }

   public boolean isAudio()
   {
      // Decided by the case-insensitive suffix of name, not by content type; a null name throws.
      String filename=getName().toLowerCase();
      return (filename.endsWith(".au") || 
              filename.endsWith(".wav")|| 
              filename.endsWith(".mp3"));

   }

   public boolean isDeleted()
   {
      return deleted;      
   }

   public boolean isImage()
   {
      // Same suffix test as isAudio, against the image extensions below.
      String filename=getName().toLowerCase();

      return (filename.endsWith(".jpg") || 
              filename.endsWith(".jpeg")|| 
              filename.endsWith(".tiff")|| 
              filename.endsWith(".tif") || 
              filename.endsWith(".gif") || 
              filename.endsWith(".png"));
   }

   public boolean isInRepository()
   {
      return status==REPOSITORY;
   }

   public boolean isNew()
   {
      return newupload;
   }

   public boolean isValid()
   {
      // Stored ids are non-negative; create sets -1 when the record's file cannot be reached.
      return getId()>=0;
   }

   /**
    * Places the file in cmsfile under the name "<id>_<name>".
    */
   public void moveFile(File cmsfile)
   {
      File target=new File(cmsfile, createFilename());
      boolean copy=true;
      boolean del=false;
      if (status==WEBUPLOAD)
      {
         // Only a web upload is moved; a failed move falls back to a copy followed by deleting the
         // source.
         copy=!(app.getFileAccess().move(getFile(), target));         
         if (copy==true) 
         {
            app.getLogger().log(Level.WARNING, "File '"+getFile().getPath()+"' could not be moved to '"+cmsfile.getPath()+"', trying to copy");
            del=true;
         }
      }
      // Items of any other status are copied and keep their source file.
      if (copy)
      {
         if (app.getFileAccess().copy(getFile(), target)==false)
         {
            app.getLogger().log(Level.SEVERE, "File '"+getFile().getPath()+"' could not be copied!");
            // On copy failure file and status stay as they were.
            return;
         }
      }
      // The source is deleted only after the copy succeeded.
      if (del) app.getFileAccess().delete(getFile());
      this.file=target;
      this.status=REPOSITORY;
   }

   public void save(CmsApplication app)
   {
      app.getDatastorage().saveUploadItem(this);
   }

   public void setAttributecode(String attributecode)
   {
      this.attributecode=attributecode;
   }

   public void setDeleted(boolean deleted)
   {
      this.deleted=deleted;
   }

   public void setFileComment(String filecomment)
   {
      this.filecomment=filecomment;
   }

   public void setFileInfo(String fileinfo)
   {
      this.fileinfo=fileinfo;
   }

   public void setId(long id)
   {
      this.id=id;
   }

   public void setNew(boolean newupload)
   {
      this.newupload=newupload;
   }
   
   public void setProperty(String name, String value)
   {
	   props.setProperty(name, value);
   }
   
   public void setReference(long idelement)
   {
      this.idelement=idelement;
   }

   public void setStatus(int status)
   {
      this.status=status;
   }

   public void setUploadDetail(long iddetail)
   {
      this.detail=iddetail;
   }

   /**
    * Null content type, info and comment become empty attributes, and path is the parent directory
    * of the file returned by getFile.
    */
   public Element toJDOMElement()
   {
      Element el=new Element("uploaditem");

      el.setAttribute("id", Long.toString(getId()))
         .setAttribute("name", getName())
         .setAttribute("contenttype", getContenttype()==null?"":getContenttype())
         .setAttribute("filename", getFilename())
         .setAttribute("fileinfo", (getFileInfo()==null)?"":getFileInfo())
         .setAttribute("filecomment", (getFileComment()==null)?"":getFileComment())
         .setAttribute("filesize", Long.toString(getFilesize()))
         .setAttribute("path", getFile().getParentFile().getAbsolutePath())
         .setAttribute("detail", Long.toString(getUploadDetail()));

      return el;
   }   

   @Override
   public String toString()
   {
      // Items not yet in the repository show with a leading "* ".
      if (status!=REPOSITORY) return "* "+getName();      
      else return getName();
   }

   /**
    * Id and status stay unchanged, so createFilename afterwards combines the old id with the new
    * file's name.
    */
   public void updateFile(File cmsfile)
   {
      this.file=cmsfile;
      this.name=cmsfile.getName();
   }

}
