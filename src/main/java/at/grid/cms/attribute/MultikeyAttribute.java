/*
 * Holds a set of keytable references as a map from id to term, so an element can point to several
 * entries of one table. Ids and terms are resolved in the current user's language. Entries can be
 * loaded from a relation query on the database, from XML entry children or a comma-separated term
 * list, or added and removed one at a time. For storage, the ids are rendered as a parenthesised
 * SQL list. The single-value setValue(String) is refused.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class MultikeyAttribute extends CmsAttribute {
	
    private Keytable tbl;
    /**
     * The key is the keytable id and the value is its term. A HashMap keeps no ordering, so lists
     * and output follow hash order.
     */
    private HashMap<Long, String> values;
    
    public MultikeyAttribute(CmsApplication application, CmsElement parent, Element element) {
        super(application, parent, element);
        tbl=application.getKeytable(element.getAttributeValue("table"));
        values= new HashMap<Long, String>();
    }
    
    /**
     * A duplicate id keeps its first term, and later adds of the same id are ignored.
     */
    private void add(long id, String term) {
        if (!values.containsKey(new Long(id))) {
            values.put(new Long(id), term);
        }
    } 
    
    @Override
    protected String renderInput(String id, String style)  {
        return new StringBuffer().append(
            tbl.toHTMLselect(
                "cms_"+id,
                id,                 
                5,
                values.keySet(),              
                parent.getCurrentUser().getCurrentLanguage(),
                true, !isRequired()))          
        .toString();
    }    
    
	public void addId(long id) {					
        // The term is looked up only for ids not yet present. When the lookup throws, nothing is
        // added and the error is logged.
        if (!values.containsKey(new Long(id))) {		        
            try {		            
            	add(id, tbl.getTerm(id, parent.getCurrentUser().getCurrentLanguage()));		        
		    } 
            catch(Exception e) {                		       
                getApplication().getLogger().log(Level.SEVERE, 
                    e.getMessage(), 
                    "ID not found in keytable : "+id+" -> nothing added...");
		    }    			
		}
	}			
		
	public void addTerm(String term) {
		try {		        
            long id=tbl.getIdByTerm(term,parent.getCurrentUser().getCurrentLanguage());
            // A term the table does not know, indicated by a negative id, is silently skipped.
            // Unlike KeyAttribute, nothing is ever created here.
            if (id>=0) add(id, term);            
		} 
        catch(Exception e) {                
            getApplication().getLogger().log(Level.SEVERE, 
                e.getMessage(), 
                "Term not found in keytable : "+term+" -> nothing added...");
		}
	}			
	
    @Override
    public boolean checkValue(String value) {
        // Always false, because single text values are not accepted for this type. See
        // setValue(String).
        return false;
    }
	
    @Override
	public void clear() {
	    values.clear();		
	}
	
    @Override 
    public void copyFrom(CmsAttribute source) {       
        // Clears first so the copy replaces rather than merges. Terms are copied as they are, not
        // resolved again.
        clear();
        MultikeyAttribute sourceKey = (MultikeyAttribute)source;		 
        for (Long id: sourceKey.values.keySet()) {
            add(id.longValue(), sourceKey.values.get(id.longValue()));            
        }
    } 
	
    /**
     * Builds an SQL IN-style list: ids {3, 7} give "(3,7)" in hash order. An empty map gives
     * "(-1)", so the list is never "()".
     */
    @Override
    public String getDatabaseValue() {
        StringBuffer buf=new StringBuffer();
        buf.append("(");
        boolean first=true;
        for (Iterator<Long> it=values.keySet().iterator(); it.hasNext();) {
            if (!first) buf.append(",");
            buf.append(it.next().longValue());
            first=false;
        }
        // prevent query to return null
        if (first) buf.append("-1");
        buf.append(")");
        return buf.toString();
    }
    
    public Long[] getIds() {
        ArrayList<Long> list=new ArrayList<Long>();
        Set<Long> ids=values.keySet();
        for (Long key:ids) {
            list.add(key);
        }
        Long[]a=new Long[list.size()];
        list.toArray(a);
        return a;
    }

    public String[] getKeys(String termcode) {
        ArrayList<String> list=new ArrayList<String>();
        // Returns every term stored under termcode in the table's raw map, independent of this
        // attribute's selection.
        ArrayList<KeytableRecord> terms=tbl.getTable().get(termcode);
        for (KeytableRecord tr:terms) {
            list.add(tr.term);
        }
        String[]a=new String[list.size()];
        list.toArray(a);
        return a;       
    }    
        
	public Keytable getKeytable() {
		return tbl;
	}

    /**
     * return the map with the terms. The key is the id,
     * the value is the term mapped to the id
     * @return map with the terms
     */
    public HashMap<Long, String> getRelations() {
        // This is the live map. Changes made by the caller change the attribute directly.
        return values;
    }
	
    public String getTableName() {
        return tbl.getCode();
    }
	
	@Override
	public int getType() {
       return MULTIKEY;
    }
	
    @Override
	public String getValue() {
		StringBuffer buf=new StringBuffer();
		boolean first=true;
		for (Iterator<String> it=values.values().iterator(); it.hasNext();) {
            if (!first) buf.append(", ");
            buf.append(it.next());
            first=false;
		}
		return buf.toString();
	}
    
    public String[] getValues() {
        ArrayList<String> list=new ArrayList<String>();
        Collection<String> terms=values.values();
        for (String term:terms) {
            list.add(term);
        }
        String[]a=new String[list.size()];
        list.toArray(a);
        return a;
    }
    
	@Override
	public boolean hasValue() {
		return !values.isEmpty();
	}
	
	public void removeId(long id) {
		if (values.containsKey(new Long(id))) {
            values.remove(new Long(id));
        }
	}
	
	public void removeTerm(String term) {
		try {
            long id=tbl.getIdByTerm(term,parent.getCurrentUser().getCurrentLanguage());
            values.remove(new Long(id));
		} 
        catch(Exception e) {
            getApplication().getLogger().log(Level.SEVERE,  
                e.getMessage(), 
                "Term not found in keytable : "+term+" -> nothing added...");
		}							        
	}
	    
    @Override
	public void setValue(DataRecord dr, boolean trusted) {
        // Joins the table's language table with its relation table on the id column. It keeps the
        // rows for this element's id and language, and aliases the columns to "id" and "term" for
        // the loop below.
        String query="SELECT tkey"+tbl.getCode()+"lng.id"+tbl.getCode()+" AS id, "+tbl.getCode()+"term AS term FROM tkey"+tbl.getCode()+"lng "+
            "INNER JOIN tkey"+tbl.getCode()+"rel ON (tkey"+tbl.getCode()+"lng.id"+tbl.getCode()+"=tkey"+tbl.getCode()+"rel.id"+tbl.getCode()+") "+
            "WHERE idelement = "+parent.getId()+" AND lang='"+parent.getLang()+"'";
		SearchResult result=application.getDatastorage().executeQuery(query, true);
        // The old entries are cleared only after the query has run, and the result then replaces
        // them completely.
        clear();
        for (Iterator<DataRecord> it=result.getResult().iterator(); it.hasNext();) {
            DataRecord toks=it.next();
            add(toks.getLong("id"), toks.getString("term"));
        }
    }
	    
    @Override
    public void setValue(String value) {
        throw new UnsupportedOperationException("This is not supported with MultikeyAttributes. "+
            "Use addById() or addByTerm() instead");
    } 
    
    /**
     * Appends to the current entries without clearing them. Strings that are not numbers are
     * logged and skipped one by one.
     */
    public void setValue(ArrayList<String> ids) {
        for (Iterator <String> it=ids.iterator(); it.hasNext();) {
            String toadd=it.next();
            try {
                addId(Long.parseLong(toadd));
            }
            catch(Exception e) {
                getApplication().getLogger().severe("Cannot add ID "+toadd);
            }
        }
    }
    
    @Override
    public void setValue(Element element) {
        // Any previous entries are dropped, even when element is null.
        clear();
        if (element!=null) {
            List<?> l=element.getChildren("entry");
            for (Iterator<?> it=l.iterator(); it.hasNext();) {
                Element entry=(Element)it.next();
                try {
                    // Each entry supplies both id and term, so nothing is looked up in the
                    // keytable on this path.
                    add(entry.getAttribute("id").getLongValue(), entry.getText());
                }
                catch(DataConversionException e) {
                    getApplication().getLogger().log(
                        Level.SEVERE, 
                        e.getMessage(), 
                        "Error reading from XML : "+entry.toString()+" -> nothing added...");
                }
            }    
            
            // no entries found: read the text as a comma separated list of terms
            if (l.isEmpty()) {
                String content=element.getText();
                if ((content!=null) && !("".equals(content))) {
                    String[]terms=content.split(",");
                    for (int i=0; i<=terms.length-1; i++) {
                        addTerm(terms[i]);
                    }
                }
            }
        }        
    }
	
	/**
	 * Adds to the current set without clearing it. Negative ids are skipped, and ids that fail the
	 * lookup are logged and skipped.
	 */
	public void setValuesByIds(long[] filter) {
	    for (int i=0; i<=filter.length-1; i++) {
	        if (filter[i]>=0) {
    	        try {
                    add(filter[i], tbl.getTerm(filter[i], parent.getCurrentUser().getCurrentLanguage()));
    	        }
    	        catch(Exception e) {
    	            getApplication().getLogger().severe("ID not found in keytable: "+filter[i]+"  "+e);
    	        }
	        }
	    }
	}
	
	public void setValuesByTerms(String[] filter) {
		// Unlike setValuesByIds, this starts from an empty set, so the array becomes the complete
		// selection.
		values.clear();
	    for (int i=0; i<=filter.length-1; i++) {
	        try {
	            long id=tbl.getIdByTerm(filter[i], parent.getCurrentUser().getCurrentLanguage());
	            if (id>=0) add(id, filter[i]);
	        }
	        catch(Exception e) {
	            getApplication().getLogger().log(
                    Level.SEVERE, 
                    e.getMessage(), 
                    "Term not found in keytable: '"+filter[i]+"'"+"  "+e);
	        }
		}
	}
    
    @Override
    public Element toJDOMElement() {
        // Writes one entry child per id, with the term as text, which is the format
        // setValue(Element) reads back.
        Element ele=new Element(code);
        for (Iterator<Map.Entry<Long, String>> it=values.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, String> entry=(Map.Entry<Long, String>)it.next();
            ele.addContent(new Element("entry")
                .setAttribute("id", Long.toString(entry.getKey()))
                .setText(entry.getValue()));
        }
        return ele;
    }
     
}
