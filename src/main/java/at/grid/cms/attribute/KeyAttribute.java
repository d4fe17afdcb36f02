/*
 * Stores a single reference into a keytable as a pair: a numeric id and the term that id maps to
 * in the current user's language. Setters accept an id, a term, a database record or an XML
 * element, and each one resolves the other half of the pair through the keytable. The empty state
 * is id -1 with value "". Most setters catch errors, clear the attribute and log, instead of
 * throwing.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class KeyAttribute extends CmsAttribute {
    /**
     * The table is looked up by the "table" attribute of the defining element. Every lookup below
     * goes through it.
     */
    private Keytable tbl;
    /**
     * Any id below 0 means "nothing selected". hasValue and getDatabaseValue both test id against
     * 0.
     */
    private long id;
    private String value;
    
    public KeyAttribute(CmsApplication application, CmsElement parent, Element element) {
        super(application, parent, element);
        tbl=application.getKeytable(element.getAttributeValue("table"));
        id=-1;
        value="";
    }
    
    @Override
    protected String renderInput(String id, String style)  {
        return new StringBuffer()
            .append(tbl.toHTMLselect(
                "cms_"+id,
                id, 
                1, 
                this.id, 
                parent.getCurrentUser().getCurrentLanguage(),
                false, !isRequired()))
          .toString();
    }
    
    @Override
    public boolean checkValue(String value) {
        try {
            // Only numeric ids that exist in the table for the user's language pass. A term string
            // fails the parse and returns false.
            long lval=Long.parseLong(value);
            return tbl.hasId(lval, parent.getCurrentUser().getCurrentLanguage());
        }
        catch(Exception e) {        
            return false;
        }
    }

    @Override
    public void clear() {
        value = "";
        id    = -1;
    }
	
    @Override
    public void copyFrom(CmsAttribute source) {
        KeyAttribute sourceKey = (KeyAttribute)source;
        this.value = sourceKey.value;
        this.id    = sourceKey.id;
    } 
	
    @Override
    public String getDatabaseValue() {
        // Writes an unquoted SQL null when empty. Otherwise it writes the id, for example id 12
        // gives "12".
        if (id < 0) return "null";
        return Long.toString(id);
    }

    public long getId() {
        return id;
    }

    public Keytable getKeytable() {
        return tbl;
    }
    
    public String getTableCode() {
    	return tbl.getCode();
    }

    public ArrayList<KeytableRecord> getTableValues() {
        return tbl.toList(parent.getCurrentUser().getCurrentLanguage());
    }
    
    public KeytableRecord[] getTableValuesArray() {
        // Copies the language-specific list into an array of the same size and order.
        ArrayList<KeytableRecord> list=tbl.toList(parent.getCurrentUser().getCurrentLanguage());
        KeytableRecord[] a = new KeytableRecord[list.size()];
        for (int i=0; i<=a.length-1; i++) a[i]=list.get(i);
        return a;        
    }

	@Override
	public int getType() {
		return KEY;
	}   

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean hasValue() {
		return id>=0;
	}

   /**
    * Resolves a term in the parent's language, not the user's language. When the term is unknown
    * and addIfNotFound is false, the current id and value are left untouched rather than cleared.
    */
   public void setTerm(String term, boolean addIfNotFound) {
	    try {
	    	if ((term==null) || ("".equals(term))) clear();
	        else {
	            Keytable tbl=getKeytable();
	            long key=tbl.getIdByTerm(term, getParent().getLang());
	            if (key<0) {
	            	if (addIfNotFound) {
		            	// add this as a new term
		                key=tbl.getIdByTermAndCreate(term, getParent().getLang());
	            	}
	            	else {
	            		// cannot add, keep the current value
	            		return;
	            	}
	            }
	            // Goes through setValue(long), which resolves the displayed term again in the
	            // user's language.
	            setValue(key);
	        }
	    }
	    catch(Exception e) {
	        // do not throw an exception, just log the error
	        clear();
	        getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
	    }
	    
   }	
	
    /**
     * An id missing from the table leaves the previous id and value in place. Only negative ids
     * clear the attribute.
     */
    public void setValue(long id) {
        try {            
            if (id<0) clear();
            else {
                if (tbl.hasId(id,parent.getCurrentUser().getCurrentLanguage())) {
                    this.id=id;
                    this.value=tbl.getTerm(this.id, parent.getCurrentUser().getCurrentLanguage());                    
                }
            }
        }
        catch(Exception e) {
            // do not throw an exception, just log the error
            clear();
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }        
    }
	
    @Override
	public void setValue(DataRecord dr, boolean trusted) {
        // The record column is "id" + element code + attribute code, with -1 as the default when
        // it is absent.
        this.id=dr.getLong("id"+parent.getElementcode()+code, Long.valueOf(-1L));
        String term; 
        if (id>=0) {
            term=tbl.getTerm(id, parent.getCurrentUser().getCurrentLanguage());            
        }
        else {
            // Normalises any negative id to -1, so the empty state is always the same.
            id=-1;
            term="";
        }
        this.value=term;
    }
	
    @Override
	public void setValue(String value) {
	    try {
	        if ((value==null) || ("".equals(value))) clear();
	        else {
	        	// Numeric text is taken as an id, so a term made only of digits can never be set
	        	// through this method.
	        	if (Util.isNumber(value)) {
	        		setValue(Long.parseLong(value));
                }  
                else {
                    // find the ID for this term
                    Keytable tbl=getKeytable();
                    long key=tbl.getIdByTerm(value, getParent().getLang());
                    
                    // Unlike setTerm, this path always creates an unknown term in the table before
                    // selecting it.
                    if (key<0) {   
                        // add this as a new term
                        key=tbl.getIdByTermAndCreate(value, getParent().getLang());
                    }
                    setValue(key);
                }
	        }
	    }
	    catch(Exception e) {
	    	// do not throw an exception, just log the error
	        clear();
	        getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
	    }
	}
	    
    @Override
    public void setValue(Element element) {
        // The id attribute takes precedence over the element text. Text is used only when no id is
        // given, and an unknown term does not create anything.
        if (element==null) clear();
        else {                  
            if (element.getAttribute("id")!=null) {
                try {
                    setValue(element.getAttribute("id").getLongValue());
                }
                catch(DataConversionException e) {
                    // do not throw an exception, just log the error
                    clear();
                    getApplication().getLogger().log(Level.SEVERE,e.getMessage(), e);
                }
            }
            else {
                // no id given, look up the term
                setValueByTerm(element.getText());
            }
        }
    }
	
    public void setValueByTerm(String term) {
        setValueByTerm(term, parent.getCurrentUser().getCurrentLanguage());
    }
	
	/**
	 * The term is stored first and blanked again if the lookup returns a negative id. Either way,
	 * id and value end up matching.
	 */
	public void setValueByTerm(String term, String language) {
	    if (term == null) {
	        id = -1L;
	        value = "";
	        getApplication().getLogger().log(Level.SEVERE, getCode()+" : term is 'null', setting ID to -1 and value to ''");
        }
        else {
	    	try {
                value = term;
		        id = tbl.getIdByTerm(term, language);  
		        if (id<0) value="";
		    }
		    catch(Exception e) {
                // do not throw an exception, just log the error
		        id=-1L;
		        value="";
		        getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
		    }        
		}
	}
    
    @Override
    public Element toJDOMElement() {
        // Writes the term as text and the id as an attribute, which is the format
        // setValue(Element) reads back. An empty attribute writes id="-1".
        return new Element(code)
            .setText(getValue())
            .setAttribute("id", Long.toString(getId()));
    }
	
}
