/*
 * Holds the elements that one attribute of a CMS element points to, either as lightweight
 * summaries or, for the subelement category, as fully loaded elements cached by id. The
 * constructor reads all configuration once from the attribute's XML definition: allowed element
 * codes, single or multi value, size limit, include style, add and search flags, and what happens
 * to removed elements. The add, delete, move and set methods change the ordered summary list,
 * while the full-element cache, the deleted-id list and the id mapping sit beside it and are reset
 * together by clear(). Rendering methods turn the list into HTML for view, edit and search, with
 * JavaScript calls on a chart object named by the caller. Persistence goes through
 * getDatabaseValue, the setValue overloads (data row, id string, XML) and toJDOMElement, and
 * trash-flagged summaries stay in the list but are skipped by size, allowMore and most rendering.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Relation-valued attribute reporting type RELATION; most behaviour depends on isSingle,
 * isSubelement and maxsize, all fixed by the constructor from XML.
 */
public class RelationAttribute extends CmsAttribute {

	/**
	 * Category values: the constructor picks CAT_SUBELEMENT only for a "subelement" category
	 * attribute, and every other value or a missing one gives CAT_STANDARD.
	 */
	public static final int CAT_STANDARD = 1;
	
	public static final int CAT_SUBELEMENT = 2;
	
	/**
	 * Direction values: the constructor starts with FROM_TO and switches to TO_FROM when the
	 * "inverse" flag is set; setDirection may overwrite it later.
	 */
	public static final int FROM_TO = 1;
	
	public static final int TO_FROM = 2;
	
	/**
	 * Include values decide what formatValue prints per related element: in that method,
	 * INCLUDE_TITLE prints a link and INCLUDE_SUMMARY prints a link plus shortened summary text.
	 */
	public static final int INCLUDE_FULL = 1;
	
	public static final int INCLUDE_SUMMARY = 2;

	public static final int INCLUDE_TITLE = 3;
	
	/**
	 * Search modes used by renderEdit: SEARCH_DROPDOWN builds a select list, SEARCH_KEYWORD a text
	 * box with search icon; the constructor always starts with SEARCH_KEYWORD.
	 */
	public static final int SEARCH_DROPDOWN = 1;
	
	public static final int SEARCH_KEYWORD = 2;
	
	/**
	 * keep track of all deleted relations
	 */
	private ArrayList<Long> deletedelements = new ArrayList<Long>();

	/**
	 * element ids of unknown (so far not existing) elements
	 */
	private ArrayList<Long> temporaryElements = new ArrayList<Long>();
	
	/**
	 * Filled by setValue(Element, ZipFile) for subelements: maps the id found in the XML to the id
	 * of the existing or newly created element; cleared by clear() and exposed by getIdMapping.
	 */
	private HashMap<Long, Long> idmapping = new HashMap<Long, Long>();
	
	/**
	 * Reset to INCLUDE_TITLE again in the constructor before the "include" attribute is read.
	 */
	private int includetype = INCLUDE_TITLE;
	
	/**
	 * a relation attribute might contain different types of elements
	 */
	private Set<String> elementtypes = new HashSet<String>();
	   
	/**
	 * Passed to the JavaScript create functions, and used by copyFrom to find relations on copied
	 * subelements that must be emptied.
	 */
	private String relationcode;
	
	/**
	 * Ordered summaries including trash-flagged ones; the order is the display and storage order
	 * and only add, move and the remove paths change it.
	 */
	private ArrayList<CmsElementSummary> elements;

	/**
	 * Cache of full elements for subelements, keyed by element id, or for unsaved elements with
	 * negative id by the value of size() right after they were added.
	 */
	private HashMap<Long, CmsElement> fullelements;
	
	private int direction;
	
	/**
	 * When true the relation stores one id and the constructor clears the inherited field; add
	 * then replaces instead of appending.
	 */
	private boolean single;
	
	private String inversefield;
	
	/**
	 * Maximum number of non-trash elements; 0 means unlimited.
	 */
	private int maxsize;
	
	/**
	 * Fixed to "tdtarelation" in the constructor and returned by getTableName.
	 */
	private String table;
	
	private boolean allowAdd;
	
	/**
	 * When non-null the up/down buttons are left out of the edit view, since hasAutosort() is
	 * true.
	 */
	private String autosort;
	
	/**
	 * Raw SQL condition taken from XML and appended to both relation searches together with a join
	 * on the first element type.
	 */
	private String sqlcondition;
	
	private boolean allowSearch;
	
	/**
	 * Checked only by delete(int) for saved elements: it moves them to trash and takes precedence
	 * over doRemoveRemoved.
	 */
	private boolean doDeleteRemoved;
	
	/**
	 * Checked only by delete(int) when doDeleteRemoved is false: it removes saved elements from
	 * storage.
	 */
	private boolean doRemoveRemoved;
	
	private int category;
	
	private int searchmode;

	/**
	 * Reads the relation definition from XML; "elementcodes" must be present because its value is
	 * split directly, and a non-numeric "size" throws DataConversionException.
	 */
	public RelationAttribute(CmsApplication app, CmsElement ele, Element xml) throws DataConversionException{

		super(app, ele, xml);
		
		// Comma-separated codes become set entries, so "a,b,a" yields the two codes a and b;
		// whitespace is not trimmed.
		elementtypes.addAll(Arrays.asList(xml.getAttributeValue("elementcodes").split(",")));
		relationcode = xml.getAttributeValue("relationcode");
		elements = new ArrayList<CmsElementSummary>();
		fullelements = new HashMap<Long, CmsElement>();
		direction = FROM_TO;
		if(readFlag(xml, "inverse")) direction = TO_FROM;
		single = readFlag(xml, "single");
		inversefield = xml.getAttributeValue("inversefield");
		maxsize = 0;
		// Without a "size" attribute maxsize stays 0, which allowMore treats as no limit.
		if(xml.getAttribute("size") != null){
			maxsize = xml.getAttribute("size").getIntValue();
		}

		includetype = INCLUDE_TITLE;
		// Compared case-insensitively; a missing or unknown value keeps INCLUDE_TITLE.
		if("full".equalsIgnoreCase(xml.getAttributeValue("include"))) {
			includetype = INCLUDE_FULL;
		}else if("summary".equalsIgnoreCase(xml.getAttributeValue("include"))){
			includetype = INCLUDE_SUMMARY;
		}
		table = "tdtarelation";
		allowAdd = "true".equalsIgnoreCase(xml.getAttributeValue("allowadd"));
		autosort = xml.getAttributeValue("autosort");
		sqlcondition = xml.getAttributeValue("condition");
		allowSearch = "true".equalsIgnoreCase(xml.getAttributeValue("allowsearch"));
		
		doDeleteRemoved = "true".equalsIgnoreCase(xml.getAttributeValue("deleteremoved"));
		doRemoveRemoved = "true".equalsIgnoreCase(xml.getAttributeValue("removeremoved"));
		
		// A missing category defaults to "standard", which falls into the CAT_STANDARD branch.
		if("subelement".equalsIgnoreCase(xml.getAttributeValue("category", "standard"))){
			category = CAT_SUBELEMENT;
		}else{
			category = CAT_STANDARD;
		}
		
		// Keyword search is the starting mode; the dropdown branch in renderEdit only runs if
		// searchmode is changed.
		searchmode = SEARCH_KEYWORD;
		
		/*
		 * if not single, clear field
		 */
		if(!single) field = null;
	}
		
	/**
	 * Builds the per-row action icons: move up and down only for multi-valued relations whose
	 * maxsize is not 1 and that have no autosort, and a delete icon in every case; each onclick
	 * passes element id, parent id, attribute code and relation id to the chart object.
	 */
	private String getHTMLeditButtons(long elementId, long relationId, String jsChartname){
		StringBuffer btns = new StringBuffer();

		String path = application.getResourceUrl();

		if(!this.isSingle() && !this.isSizeOne() && !hasAutosort()){
			// UP
			btns.append("<img src=\""+ path +"buttons/move_up.gif\" onclick=\""+jsChartname+".moveRelation("+elementId+","+getParent().getId()+",'"+getCode()+"',"+relationId+",'up')\"");
			btns.append(">");
			
			//DOWN
			btns.append("<img src=\""+ path +"buttons/move_down.gif\" onclick=\""+jsChartname+".moveRelation("+elementId+","+getParent().getId()+",'"+getCode()+"',"+relationId+",'down')\"");
			btns.append(">");			
		}
		
		btns.append("<img src=\""+ path +"buttons/ele_delete.gif\" onclick=\""+jsChartname+".deleteRelation("+elementId+","+getParent().getId()+",'"+getCode()+"',"+relationId+",'"+ getAttributegroup() +"')\">");
		return btns.toString();
	}
	
	/**
	 * if relation has category 'subelement' render it as a table
	 * of input fields
	 * @param elementId
	 * @param jsChartname
	 * @return
	 */
	private String getHTMLeditSubelement(long elementId, String jsChartname){
		// Edit table for subelements: one row per related element holding its action buttons and a
		// nested table with an input or read-only value per visible attribute.
		String resourceUrl = application.getResourceUrl();
		StringBuffer sb = new StringBuffer();
				
		// iterator().next() needs at least one element type, otherwise NoSuchElementException is
		// thrown.
		CmsElement sampleEle = application.getDefaultElement(getElementtypes().iterator().next());

		// Hidden marker named "<code>_subelement" sent with the form alongside the subelement
		// fields.
		sb.append("<input type=\"hidden\" name=\"" + getCode() + "_subelement\" value=\"yes\"> ");

		sb.append("<table>");
		
		// iterate over all ELEMENTS
		int currentindex = 0;
		// Unsaved summaries (negative id) are looked up by position plus one, matching the key
		// addFullElement stores: the first new element added to an empty relation is stored under
		// size() = 1 and sits at index 0, so 0 + 1 finds it.
		for(CmsElementSummary relationele : elements){
			// load full element
			CmsElement ele = getFullElement(relationele.getId() < 0 ? currentindex + 1 : relationele.getId());
			// A missing element is skipped but the index still advances, keeping the
			// position-based lookup and the row colours aligned.
			if(ele == null){ currentindex++; continue; }

			// Even rows are plain and odd rows grey.
			sb.append(currentindex%2 == 0 ? "<tr>" : "<tr style=\"background: #ddd\">");

			sb.append("<td valign=\"top\">");
			sb.append(getHTMLeditButtons(elementId, relationele.getId(), jsChartname));
			sb.append("</td>");
			
			sb.append("<td>");
			sb.append("<table>");

			// Input names take the form "<code>.<relationId>.<attrCode>", e.g. code "items",
			// relation id 42, attribute "price" gives "items.42.price", so each value can be
			// routed back to its subelement.
			for(CmsAttribute attr : ele.getDataAttributes()){
				if(!attr.isHidden()){
					String label = "grid_ele_label";
					// Required attributes get the label class "grid_ele_label_required" in place
					// of "grid_ele_label".
					if(attr.isRequired()) label = new StringBuilder().append("grid_ele_label").append("_required").toString();

					String attrHTML = "";
					
					// 14 is the type of relation attributes
					if(attr.isOfType(RELATION)){	
						if(attr.isReadonly()){
							sb.append("<tr><td class=\"" + label + "\" valign=\"top\">");
							sb.append(attr.getLabel());
							sb.append("</td><td>");
							attrHTML = ((RelationAttribute)attr).formatValue(jsChartname);
						}else{
							sb.append("<tr><td class=\"" + label + "\" valign=\"top\">");
							sb.append(attr.getLabel());
							sb.append("</td><td>");
							attrHTML = ((RelationAttribute) attr).renderEdit( getCode() + "." + relationele.getId() + "." + attr.getCode(), getParent().getId() ,jsChartname);
						}
					}else{
						if(attr.isReadonly()){
							sb.append("<tr><td class=\"" + label + "\" valign=\"top\">");
							sb.append(attr.getLabel());
							sb.append("</td><td>");
							attrHTML = attr.formatValue(jsChartname);
						}else{
							sb.append("<tr><td class=\"" + label + "\" valign=\"top\">");
							sb.append(attr.getLabel());
							sb.append("</td><td>");
							attrHTML = attr.renderInput( getCode() + "." + relationele.getId() + "." + attr.getCode() ,jsChartname);
						}
					}

					sb.append(attrHTML);
					sb.append("</td></tr>");
				}
			}
			
			sb.append("</table>");
			sb.append("</td>");
			sb.append("</tr>");
			
			currentindex++;
		}

		sb.append("</table>");

		return sb.toString();
	}
	
	/**
	 * Read-only subelement table: header labels come from the default element of the first element
	 * type, and each loaded subelement adds a row of its visible formatted values.
	 */
	private String getHTMLviewSubelement(String jsChartname){
		StringBuilder sb = new StringBuilder();
		
		CmsElement sampleEle = application.getDefaultElement(getElementtypes().iterator().next());
		
		sb.append("<table border=\"1\" cellpadding=\"3px\" cellspacing=\"0\"><tr>");
		for(CmsAttribute attr : sampleEle.getDataAttributes()){
			if(!attr.isHidden()){
				sb.append("<td><b>");
				sb.append(attr.getLabel());
				sb.append("</b></td>");	
			}
		}
		sb.append("</tr>");
		
		// iterate over all ELEMENTS
		int currentindex = 0;
		for(CmsElementSummary relationele : getElements()){
			// load full element
			CmsElement ele = getFullElement(relationele.getId() < 0 ? currentindex + 1 : relationele.getId());
			if(ele == null){
				currentindex++;
				continue;
			}
			
			// The element's CSS string is placed directly inside the row's style attribute.
			String color = ele.getSubelementCSS();
			
			sb.append("<tr style=\"");
			sb.append(color);
			sb.append("\">");
			
			for(CmsAttribute attr : ele.getDataAttributes()){
				if(!attr.isHidden()){
					
					String align = "";
					// Numeric attributes are right-aligned; line breaks in values become <br>.
					if(attr.isNumber()) align = "align=\"right\"";
					
					sb.append("<td ");
					sb.append(align);
					sb.append(">");
					sb.append(attr.getFormattedValue().replaceAll("\n", "<br>"));
					sb.append("</td>");	
				}
			}
			
			sb.append("</tr>");
			
			currentindex++;
		}

		sb.append("</table>");

		return sb.toString();
	}
	
	/**
	 * View rendering: subelements delegate to the table view; otherwise each non-trash summary
	 * becomes a link calling load(id,'view',chart,'true'), optionally followed by its summary text
	 * and, while more elements are allowed, a type selector and create button.
	 */
	@Override
	protected String formatValue(String jsChartname) {
		StringBuilder btns = new StringBuilder();

		if(isSubelement()){
			return getHTMLviewSubelement(jsChartname);
		}

		String includestyle = "";
		// Summary mode gives each title block a light grey background.
		if(getIncludeType() == INCLUDE_SUMMARY){
			includestyle = "style=\"background-color: #EEE\"";
		}
		
		for(CmsElementSummary e : getElements()){
			if(e.isTrash()) continue;
			
			// show title
			if(getIncludeType() == INCLUDE_TITLE || getIncludeType() == INCLUDE_SUMMARY){
				btns.append("<div ");
				btns.append(includestyle);
				btns.append("><a class=\"grid_ele_link\" onclick=\"");
				btns.append(jsChartname);
				btns.append(".load(");
				btns.append(e.getId());
				btns.append(",'view','");
				btns.append(jsChartname);
				btns.append("','true')\">");
				
				btns.append(escapeHtml(e.getTitle()));
				btns.append("</a></div>");
			}
			
			// show summary
			if(getIncludeType() == INCLUDE_SUMMARY){
				// The length comes from "conf.relation.summarylength", default -1 meaning no cut;
				// with 20 a 50-character summary becomes its first 20 characters plus " (...)"; a
				// non-numeric value throws NumberFormatException.
				int maxlength = Integer.parseInt(getApplication().getProperty("conf.relation.summarylength", "-1")); 
				String summary = e.getSummary();
				if(maxlength > 0 && summary.length() > maxlength) summary = summary.substring(0, maxlength) + " (...)";
				btns.append("<div style=\"margin-bottom: 15px\">");
				btns.append(escapeHtml(summary).replace("\n", "<br>"));
				btns.append("</div>");
			}
		}
		
		if(allowMore()){
			// The create controls need a passing permission check on the parent, the allowadd
			// flag, and at least one element type whose default element passes checkPermission(2).
			if(CmsPermission.check(parent, parent.getCurrentUser(), 2)){
				if(allowAdd){
					Set<String> etypes = new HashSet<String>();
					for(String type : getElementtypes()){
						if(getApplication().getDefaultElement(type).checkPermission(2)){
							etypes.add(type);
						}
					}
					if(etypes.size() > 0){			
						String path = application.getResourceUrl();
						
						// list of allowed element types
						String style = null;
						// With exactly one allowed type the select is hidden, so the create call
						// uses that single type without a visible choice.
						if(etypes.size() == 1) style = "display: none";   // create without selection
						btns.append(application.getElementtypesAsHtmlSelect("gridont_" + getCode() + "_newtype", "", etypes, style));
	
						String addfunction = "createRelation";
						// Subelement relations call createSubelement instead of createRelation on
						// the chart object.
						if(isSubelement()) addfunction = "createSubelement";					
						
						// create full new element
						if(!getParent().isNew()){
							// create with parent dependency
							btns.append("<button type=\"button\"  onclick=\"");
							// Both create branches emit the same call with the parent id passed
							// twice; for a new parent a trailing true argument is appended.
							btns.append(jsChartname);
							btns.append(".");
							btns.append(addfunction);
							btns.append("(");
							btns.append(getParent().getId());
							btns.append(",");
							btns.append(getParent().getId());
							btns.append(",'");
							btns.append(getCode());
							btns.append("','");
							btns.append(getAttributegroup());
							btns.append("','");						
							btns.append(jsChartname);
							btns.append("','view','");
							btns.append(getRelationcode());
							btns.append("')\" > neu erstellen</button>");
		
						}else{
							// create without parent dependency
							btns.append("<button type=\"button\"  onclick=\"");
							btns.append(jsChartname);
							btns.append(".");
							btns.append(addfunction);
							btns.append("(");
							btns.append(getParent().getId());
							btns.append(",");
							btns.append(getParent().getId());
							btns.append(",'");
							btns.append(getCode());
							btns.append("','");
							btns.append(getAttributegroup());
							btns.append("','");						
							btns.append(jsChartname);
							btns.append("','view','");
							btns.append(getRelationcode());
							btns.append("',true)\" > neu erstellen</button>");
						}		
					}
				}
			}
		}

		return btns.toString();
	}

	/**
	 * Edit rendering: lists current relations with action buttons (or the subelement table), then,
	 * while allowMore holds, search controls and create controls; elementId becomes the first
	 * argument of every JavaScript call.
	 */
	protected String renderEdit(String uniqueKey, long elementId, String jsChartname) {
		String path = application.getResourceUrl();
		StringBuilder sb = new StringBuilder();

		// The attribute group is passed to the JavaScript search and create calls as their label
		// argument.
		String label = getAttributegroup();
		
		// Non-subelement rows skip trash summaries and each show buttons plus a link that loads
		// the element in view mode.
		if(elements.size() > 0){
			if(isSubelement()){
				sb.append(getHTMLeditSubelement(elementId, jsChartname));
			}else{
				for(CmsElementSummary e : elements){
					if(e.isTrash()) continue;
					
					sb.append("<div>");
    				sb.append(getHTMLeditButtons(elementId, e.getId(), jsChartname));
	    			sb.append("<a class=\"grid_ele_link\" onclick=\"");
	    			sb.append(jsChartname);
					sb.append(".load(");
					sb.append(e.getId());
					sb.append(",'view','");
					sb.append(jsChartname);
					sb.append("','true')\">");
					sb.append(escapeHtml(e.getTitle()));
					sb.append("</a>");
					sb.append("</div>");
				}
			}
		}
		
		if(allowMore()) {
			// create new alement of kind refer from current type
			String uniqueInputName = "gridont_" + getCode() + "_input" + (int) (Math.random()*10000);
					
			// The text input id carries a random suffix from 0 to 9999 that the search icon refers
			// to; dropdown mode instead uses a select built by CmsElement.listAsSelect for the
			// allowed types.
			String searchControl = "";
			if(allowSearch){
				if(searchmode == SEARCH_DROPDOWN){
					searchControl = CmsElement.listAsSelect(application, "cms_" + code, code, elementtypes, parent.getCurrentUser());
				}else{
					sb.append("<input type=\"text\" size=\"15\" id=\"" + uniqueInputName + "\" value=\"\">");
					searchControl = "<img onclick=\"" + jsChartname + ".searchRelation(" + elementId + "," + getParent().getId() + ",'" + getCode() + "','" + label + "','" + uniqueInputName + "','" + jsChartname + "')\" src=\"" + path + "buttons/search.gif\"/> ";
				}
				sb.append(searchControl);
			}
			
			if(allowAdd){
				Set<String> etypes = new HashSet<String>();
				for(String type : getElementtypes()){
					if(getApplication().getDefaultElement(type).checkPermission(2)){
						etypes.add(type);
					}
				}
				
				if(etypes.size() > 0){					
					// A separator is printed only when search controls came before the create
					// controls.
					if(allowSearch) sb.append("&nbsp;|&nbsp;");

					// list of allowed element types
					String style = null;
					if(etypes.size() == 1) style = "display: none";   // create without selection
					sb.append(application.getElementtypesAsHtmlSelect("gridont_" + getCode() + "_newtype", "", etypes, style));
					
					String addfunction = "createRelation";
					if(isSubelement()) addfunction = "createSubelement";

					// create full new element
					if(!getParent().isNew()){
						// create with parent dependency
						sb.append("<img onclick=\"");
						// Same create call as in formatValue but with elementId first, mode 'edit'
						// and an add icon instead of a button.
						sb.append(jsChartname);
						sb.append(".");
						sb.append(addfunction);
						sb.append("(");
						sb.append(elementId);
						sb.append(",");
						sb.append(getParent().getId());
						sb.append(",'");
						sb.append(getCode());
						sb.append("','");
						sb.append(label);
						sb.append("','");						
						sb.append(jsChartname);
						sb.append("','edit','");
						sb.append(getRelationcode());
						sb.append("')\" src=\"");
						sb.append(path);
						sb.append("buttons/ele_add.gif\"/> ");
						
					}else{
						// create without parent dependency
						sb.append("<img onclick=\"");
						sb.append(jsChartname);
						sb.append(".");
						sb.append(addfunction);
						sb.append("(");
						sb.append(elementId);
						sb.append(",");
						sb.append(getParent().getId());
						sb.append(",'");
						sb.append(getCode());
						sb.append("','");
						sb.append(label);
						sb.append("','");						
						sb.append(jsChartname);
						sb.append("','edit','");
						sb.append(getRelationcode());
						sb.append("', true)\" src=\"");
						sb.append(path);
						sb.append("buttons/ele_add.gif\"/> ");
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	@Override
	protected String renderInput(String uniqueKey, String jsChartname) {
		// Form input uses the edit view with the parent's own id as element id.
		return renderEdit(uniqueKey, parent.getId(), jsChartname);
	}
	
	/**
	 * Loads the element for the parent's current user; a null result is ignored by
	 * add(CmsElement).
	 */
	public void add(long elementid) {
		CmsElement e = application.loadElement(elementid, parent.getCurrentUser());
		add(e);
	}

	/**
	 * Subelements are kept as full elements; other relations keep only a summary built from the
	 * element.
	 */
	public void add(CmsElement e) {
		if(e == null) return;
		if(isSubelement()){
			addFullElement(e);
		}else{
			add(new CmsElementSummary(parent, e));
		}
	}
	
	/**
	 * Each summary goes through add(summary) and its result is ignored, so once the limit is
	 * reached the remaining ones are dropped without notice.
	 */
	public void add(List<CmsElementSummary> summaries){
		for(CmsElementSummary s : summaries){
			add(s);
		}
	}
	
	/**
	 * add element to this relation. replace existing
	 * but add new ones
	 * @param elementsummary
	 */
	public boolean add(CmsElementSummary elementsummary) {
		// Returns false for null input or when the limit is reached, true after a replace or
		// append.
		if(elementsummary == null) return false;
		
		// A single relation is cleared first, which also empties the full-element cache, deleted
		// ids and id mapping, so adding replaces the old value.
		if(isSingle()){
			clear();
		}
		
		// Checked after the clear, so a single relation always accepts the new element here.
		if(!allowMore()) return false;
		
		// A saved id already present is replaced in place, keeping its position; negative ids of
		// unsaved elements are always appended, so several new ones can coexist.
		if(elementsummary.getId() >= 0 && contains(elementsummary.getId()) ){
			int index = getElementIndex(elementsummary.getId());
			
			// replace existing element
			elements.set(index, elementsummary);
		}else{
			elements.add(elementsummary);
			
			// Re-adding an id that was deleted earlier takes it off the deleted list.
			if(deletedelements.contains(elementsummary.getId())){
				// do not delete elements any more
				deletedelements.remove(elementsummary.getId());
			}
		}	
		
		return true;
	}
	
	/**
	 * allow creation of new elements on this relation
	 */
	public void addElementtype(String elementCode){
		// Adds a code to the set of types offered for creation and searched.
		elementtypes.add(elementCode);
	}

	/**
	 * add full element to relation (not only reference)
	 */
	public void addFullElement(CmsElement e){
		// Null elements and saved elements already in the relation are ignored; the cache entry is
		// written only if add accepted the summary, e.g. a new element with id -1 added next to
		// two live ones is stored under key 3.
		if(e == null || (e.getId() >= 0 && contains(e.getId())) ){
			return;
		}
		if(add(new CmsElementSummary(parent, e))){
			fullelements.put(e.getId() < 0 ? size() : e.getId(), e);
		}
	}
	
	/**
	 * add new element in this szene
	 * @param elementcode type of the new element
	 * @param title title of the new element summary
	 */
	public CmsElementSummary addNew(String elementcode, String title) {
		// Subelements are created through the application and stored as full elements, returning
		// null; otherwise the new summary is returned even when add refused it.
		if(isSubelement()){
			CmsElement ele = application.createElement(elementcode, parent.getCurrentUser());
			addFullElement(ele);
			return null;
		}else{
			CmsElementSummary es = new CmsElementSummary(parent, elementcode, title);
			add(es);
			return es;
		}
	}
	
	/**
	 * add new element in this szene
	 * @param elementcode type of the new element
	 */
	public void addNew(String elementcode) {
		// Same as the two-argument form, using "No title" for new summaries.
		if(isSubelement()){
			addFullElement(application.createElement(elementcode, parent.getCurrentUser()));
		}else{
			add(new CmsElementSummary(parent, elementcode, "No title"));
		}
	}
	
	/**
	 * Only the ids are recorded; applyTemporaryElementIds later loads and adds them.
	 */
	public void addTemporarily(List<CmsElementSummary> elements){
		for(CmsElementSummary e : elements){
			temporaryElements.add(e.getId());
		}
	}
	
	/**
	 * check if more elements are allowed to put
	 * @return
	 */
	public boolean allowMore(){
		// Single relations accept more only when no non-trash summary exists; otherwise maxsize 0
		// means no limit, and a limit is compared to non-trash size(), e.g. maxsize 3 with two
		// live and one trash entry still allows one more.
		if(isSingle()){
			// trash summaries do not matter
			boolean findNormal = false;
			for(CmsElementSummary tmp : elements){
				if(!tmp.isTrash()){
					findNormal = true;
					break;
				}
			}
			return !findNormal;
		}else if (maxsize == 0){
			return true;
		}else if (maxsize > size()){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Each id goes through add(long), so ids that cannot be loaded are skipped; the id list stays
	 * until clearTemporaryElementIds is called.
	 */
	public void applyTemporaryElementIds(){
		for(Long id : temporaryElements){
			add(id);
		}
	}

	@Override
	public boolean checkValue(String value) {
		// Any string is accepted.
		return true;
	}

	@Override
	public void clear() {
		// Resets list, cache, deleted ids and id mapping together; temporary ids are kept.
		elements.clear();
		fullelements.clear();
		deletedelements.clear();
		idmapping.clear();
	}
	
	public void clearTemporaryElementIds(){
		temporaryElements.clear();
	}
	
	/**
	 * check if relation contains this element
	 * @param id
	 */
	public boolean contains(long id){
		// Trash summaries count as contained.
		for(CmsElementSummary e : elements){
			if(e.getId() == id) return true;
		}
		return false;
	}
	
	@Override
	public void copyFrom(CmsAttribute source) {
		// The source must be a RelationAttribute, otherwise the cast throws ClassCastException.
		RelationAttribute from = (RelationAttribute)source;
		
		/*
		 * before applying the source value, create new IDs for this element 
		 * (copy full elements)
		 */
		if(from.isSubelement()){
			// Subelements are copied deeply: each source element is loaded, copied, has its
			// relations with the same relation code emptied, and is saved; only after all saves
			// are the new ids added here.
			ArrayList<Long> sourceelements = new ArrayList<Long>();
			
			// copy all elements from source
			for(long elementid : from.getElementIds()){   // elementid is in SOURCE element group
				CmsElement e = getApplication().loadElement(elementid, getParent().getCurrentUser()).copy();
								
				// clear relations of the copy that use the same relation code
				for(RelationAttribute relationAttr : e.getRelationAttributes()){
					if(relationAttr.getRelationcode() != null && relationAttr.getRelationcode().equals(from.getRelationcode())){
						relationAttr.clear();
					}
				}
				
				sourceelements.add(e.saveCopy());
			}
			
			for(long id : sourceelements){
				add(id);
			}
		}else{
			// Standard relations take over the source summaries through add(List), so limits and
			// single replacement apply.
			add(from.getElements());		
		}
	}
	
	/**
	 * element shall be deleted
	 * @param index
	 */
	public void delete(int index){
		// Out-of-range indexes are ignored; the removed id is recorded as deleted before storage
		// actions run.
		if(index >= 0 && index < size()){
			CmsElementSummary e = getElementByIndex(index);
			elements.remove(e);
			fullelements.remove(e.getId());
			deletedelements.add(e.getId());
			
			// Storage actions apply only to saved elements: trash when deleteremoved is set, else
			// full removal when removeremoved is set, else nothing.
			if(!e.isNew()){
				if(deleteRemoved()){
					// not in use any more --> move to trash
					CmsElement.moveToTrash(application, e.getId(), parent.getCurrentUser());
				}else if(removeRemoved()){
					CmsElement.remove(application, e.getId(), getParent().getCurrentUser());
				}
			}
		}
	}
	
	/**
	 * element shall be deleted
	 * @param elementid
	 */
	public void delete(long elementid){
		// Removes from list and cache and records the id as deleted, without any storage action.
		CmsElementSummary e = getElementSummary(elementid);
		if(e == null) return;

		elements.remove(e);
		fullelements.remove(e.getId());
		deletedelements.add(e.getId());
	}
	
	/**
	 * remove all elements
	 */
	public void deleteAll(){
		// Iterates a freshly built id list, so removing entries during the loop is allowed.
		for(long id : getElementIds()){
			delete(id);
		}
	}
	
	public boolean deleteRemoved(){
		return doDeleteRemoved;
	}
	
	public String getAutosort() {
		return autosort;
	}

	/**
	 * Runs the same search as getHtmlRelationSearch without sort or limit and returns the meta_id
	 * only when exactly one hit remains, otherwise an empty string.
	 */
	public String getCountRelationSearch(String term, CmsUser user){
		CmsSqlSearch search = new CmsSqlSearch(application, user);
		search.addWhereFreetext(term);
		search.addSelectMeta();
		search.setElementtypes(getElementtypes());
		
		if(size() > 0){
			// Elements already in the relation, trash included, are excluded from the hits.
			search.addWhere("e.idElement NOT IN " + Util.toSqlString(getElementIds()));
		}
		
		if(sqlcondition != null){
			// add custom search
			search.addElementJoin(getElementtype(), "ele");
			search.addWhere(sqlcondition);
		}
		
		List<DataRecord> result = search.search().getResult();
		
		if(result.size() == 1){
			return result.get(0).getString("meta_id");
		}
		
		return "";
	}
	
	@Override
	public String getDatabaseValue() {
		// Single relations give the first non-trash id or "null" for an empty list; a list holding
		// only trash gives "-1" from getFirstElementId.
		if(isSingle()){
			if(elements.isEmpty()){
				return "null";
			}else{
				return Long.toString(getFirstElementId());
			}
		}else{
			// Multi relations give a parenthesised list of all ids including trash, e.g.
			// "(3,7,9)", and "(-1)" when empty.
			StringBuilder buffer = new StringBuilder();
			
			boolean firstelement = true;
			buffer.append("(");
			for(CmsElementSummary e : elements){
				if(!firstelement) buffer.append(",");
				buffer.append(e.getId());
				firstelement = false;
			}
			if(firstelement) buffer.append("-1");   // this is dummy for empty relation (id not existent)
			buffer.append(")");
			return buffer.toString();
		}
	}

	public int getDirection() {
		return direction;
	}

	public CmsElementSummary getElement(long id){
		// Returns null when the id is absent.
		int index = getElementIndex(id);
		if(index >= 0) return getElementByIndex(index);
		
		return null;
	}
	
	public CmsElementSummary getElementByIndex(int index) {
		// Index is a raw list position, trash included.
		if(index < 0 || index >= elements.size()) throw new IllegalArgumentException("Illegal index for element of attribute '" + getIdentifier() + "'");
		return getElements().get(index);
	}
	
	public List<Long> getElementIds(){
		// Includes trash ids.
		return getElementIds(true);		
	}
	
	public List<Long> getElementIds(boolean includeTrash){
		ArrayList<Long> ids = new ArrayList<Long>();
		for(CmsElementSummary e : getElements()) {
			if(!includeTrash && e.isTrash()) continue;
			
			ids.add(e.getId());
		}
		return ids;		
	}
	
	public int getElementIndex(long id){
		CmsElementSummary e = getElementSummary(id);
		if(e == null) return -1;
	
		// Position in the raw list, or -1 when absent.
		return elements.indexOf(e);
	}

	/**
	 * Returns a summary of the defined elementid.
	 * @param id
	 * @return
	 */
	public CmsElementSummary getElementSummary(long id){
		for(CmsElementSummary e : getElements()){
			if(e.getId() == id) return e;
		}
		
		return null;
	}
	
	/**
	 * return all elements including those
	 * marked as trash
	 * @return
	 */
	public List<CmsElementSummary> getElements(){
		return getElements(true);
	}
	
	/**
	 * return all elements, without those marked
	 * as trash unless withTrash is set
	 * @return
	 */
	public List<CmsElementSummary> getElements(boolean withTrash){
		// With trash the live internal list is returned, so changes by the caller alter this
		// relation; without trash a new list is built.
		if(withTrash) return elements;
		
		ArrayList<CmsElementSummary> non_trash_elements = new ArrayList<CmsElementSummary>();
		for(CmsElementSummary e : elements){
			if(!e.isTrash()) non_trash_elements.add(e);
		}
		
		return non_trash_elements;
	}
	
	public String getElementtype(){
		// Takes the first code in HashSet iteration order, which is not defined when several codes
		// exist; throws when the set is empty.
		return elementtypes.iterator().next();
	}
	
	public Set<String> getElementtypes() {
		return elementtypes;
	}
	
	public CmsElementSummary getFirstElement(){
		// First summary that is not trash, or null.
		for(CmsElementSummary e : getElements()){
			if(!e.isTrash()) return e;
		}
		
		return null;
	}
	
	public long getFirstElementId(){
		// Returns -1 when no non-trash summary exists.
		for(CmsElementSummary e : getElements()){
			if(!e.isTrash()) return e.getId();
		}
		
		return -1;
	}
	
	public String getFirstElementTitle(){
		// Returns an empty string when no non-trash summary exists.
		for(CmsElementSummary e : getElements()){
			if(!e.isTrash()) return e.getTitle();
		}
		
		return "";
	}
	
	/**
	 * returns the full element object of a subelement
	 * the subelements have to handled completely different than
	 * all other elements -> no reference, but full objects
	 * @param id
	 * @return
	 */
	public CmsElement getFullElement(long id){
		// Serves from the cache, otherwise loads for the parent's current user and caches non-null
		// results.
		CmsElement e = fullelements.get(id);
		if(e == null){
			e = parent.getApplication().loadElement(id, parent.getCurrentUser());
			if(e != null) fullelements.put(id, e);
		}
		return e;	
	}

	public Collection<CmsElement> getFullElements(){
		// Live view of the cache values in HashMap order, not relation order.
		return fullelements.values();
	}
	
	/**
	 * Builds the search result panel: free-text search restricted to the allowed types, excluding
	 * current relations, sorted by title, with the optional custom condition and a limit from
	 * "web.relsearch.maxcount", followed by a text box, search icon and a checkbox form of the
	 * hits.
	 */
	public String getHtmlRelationSearch(String seachTerm, CmsUser user, String inputfieldid, String jsChartname, String label){
		CmsSqlSearch search = new CmsSqlSearch(application, user);
		search.addWhereFreetext(seachTerm);
		search.addSelectMeta();
		search.setElementtypes(getElementtypes());
		if(size()> 0){
			search.addWhere("e.idElement NOT IN " + Util.toSqlString(getElementIds()));
		}
		search.setSort("el.title");
		
		if(sqlcondition != null){
			// add custom search
			search.addElementJoin(getElementtype(), "ele");
			search.addWhere(sqlcondition);
		}

		// limit size as configured
		search.setLimit(getApplication().getProperty("web.relsearch.maxcount", null));
		
		List<DataRecord> result = search.search().getResult();
		
		String inputfield = "gridont_" + getCode() + "_search";
		// Without an input field id the parent's id is the first argument of the search call.
		String elementId = (inputfieldid == null) ? Long.toString(getParent().getId()) : inputfieldid;
		String path = application.getResourceUrl();
		
		StringBuilder value = new StringBuilder();
		value.append("Suche: <input type=\"text\" size=\"15\" id=\"" + inputfield + "\" value=\"" + escapeHtml(seachTerm) + "\">");
		value.append("<img onclick=\"" + jsChartname + ".searchRelation(" + elementId + "," + getParent().getId() + ",'" + getCode() + "','" + label + "','" + inputfield + "','" + jsChartname + "')\" src=\"" + path + "buttons/search.gif\"/> ");
		
		/*
		 * create list of all results with checkboxes
		 */
		value.append("<form id=\"gridelement_" + getCode() + "_searchform\">");
		value.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		for(DataRecord val : result){
			// Checkbox names take the form "grid_<code>_<meta_id>"; clicking a title toggles its
			// checkbox through jQuery.
			String checkboxId = "grid_" + getCode() + "_" + val.getString("meta_id");
			value.append("<tr>");
			
			value.append("<td>");
			value.append("<input style=\"margin-right: 5px; float: left\" type=\"checkbox\" name=\"" + checkboxId + "\" id=\"" + checkboxId + "\">");
			value.append("</td>");
			
			value.append("<td>");
			value.append("<img src=\"" + getApplication().getProperty("web.resourceurl", "") + "icons/" + val.getString("meta_elementtype") + ".gif\"/>");
			value.append("</td>");
			
			value.append("<td>");
			value.append("<div style=\"cursor:pointer\" onclick=\"jQuery('#" + checkboxId + "').attr('checked', !jQuery('#" + checkboxId + "').attr('checked'))\">");
			value.append(escapeHtml(val.getString("meta_title")));
			value.append("</div>");
			value.append("</td>");
			
			value.append("</tr>");
		}
		
		value.append("</table>");
		value.append("</form>");
		return value.toString();
	}
	
	public HashMap<Long, Long> getIdMapping(){
		return idmapping;
	}
	
	/**
	 * Replaces the five HTML-significant characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;"; null is returned unchanged.
	 */
	static String escapeHtml(String text){
		if(text == null) return text;
		StringBuilder out = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public int getIncludeType(){
		return includetype;
	}
	
	public String getInverseField(){
		return inversefield;
	}

	public CmsElementSummary getLastElement(){
		// Scans from the end and returns the last non-trash summary, or null.
		for(int i = elements.size()-1; i >= 0; i--){
			CmsElementSummary e = getElementByIndex(i);
			if(!e.isTrash()) return e;
		}
		
		for(CmsElementSummary e : getElements()){
			
		}
		
		return null;
	}
	
	public String getRelationcode() {
		return relationcode;
	}
	
	public String getTableName(){
		return table;
	}
	
	public ArrayList<Long> getTemporaryElementIds(){
		return temporaryElements;
	}
	
	@Override
	public int getType() {
		return RELATION;
	}

	@Override
	public String getValue() {
		// Joins non-trash titles with "; ", e.g. "Alpha; Beta".
		StringBuilder value = new StringBuilder();
		
		boolean firstelement = true;
		
		// return titles of all elements not in trash
		for(CmsElementSummary e : elements){
			if(!e.isTrash()){
				if(!firstelement) value.append("; ");
				value.append(e.getTitle());
				firstelement = false;
			}
		}
		
		return value.toString();
	}
	
	/**
	 * @return true if attribute has a sort rule
	 */
	public boolean hasAutosort() {
		return autosort != null;
	}
	
	/**
	 * check if any element exists
	 */
	@Override
	public boolean hasValue() {
		// Counts trash summaries too, unlike isEmpty.
		return !elements.isEmpty();
	}
	
	public boolean isEmpty(){
		// True when no non-trash summary exists.
		return size() == 0;
	}
	
	public boolean isSingle(){
		return single;
	}
	
	/**
	 * @return true if only one element is allowed
	 */
	public boolean isSizeOne(){
		return maxsize == 1;
	}

	public boolean isSubelement() {
		return category == CAT_SUBELEMENT;
	}
	
	/**
	 * move relation of id to up or down
	 * @param relationid
	 * @param direction "up" or "down"
	 */
	public void move(long relationid, String direction){		
		// Moves one step up or down within the raw list; any other direction, an unknown id or a
		// top or bottom end position leaves the order unchanged.
		getApplication().getLogger().log(Level.INFO, "Moving relation " + relationid + " of element " + parent.getId() + " " + direction);
				
		int index = getElementIndex(relationid);
		if(index < 0) return;
		
		int relativeDirection = 0;
		if("up".equalsIgnoreCase(direction)){
			relativeDirection = -1;
		}else if("down".equalsIgnoreCase(direction)){
			relativeDirection = 1;
		}else{
			// not allowed direction
			return;
		}
		
		// already at top position
		if(relativeDirection == -1 && index == 0) return;

		// already at bottom position
		if(relativeDirection == 1 && index == elements.size()-1) return;

		// Trash entries at the target are stepped over: in [A, B, T, C], moving C up passes the
		// trash T at index 2 and stops at index 1, giving [A, C, B, T].
		boolean useElement = false;
		int currentIndex = index;
		
		/*
		 * skip trash elements when moving up or down
		 */
		while(!useElement){
			currentIndex += relativeDirection;
			if(currentIndex == 0){
				// move to very first position
				CmsElementSummary ele = elements.remove(index);
				elements.add(currentIndex, ele);
			}else if(currentIndex >= elements.size()){
				// move to last position
				CmsElementSummary ele = elements.remove(index);
				elements.add(ele);
			}else if(elements.get(currentIndex).isTrash()){
				continue;
			}else{
				CmsElementSummary ele = elements.remove(index);
				elements.add(currentIndex, ele);
			}
			useElement = true;
		}												
	}
	
	/**
	 * Unlike delete, the id is not recorded as deleted.
	 */
	public void remove(long id){
		CmsElementSummary e = getElementSummary(id);
		if(e == null) return;

		elements.remove(e);
		fullelements.remove(e.getId());
	}
	
	public boolean removeRemoved(){
		return doRemoveRemoved;
	}
	
	/**
	 * clear relation and add
	 * only if id >= 0
	 * @param id
	 */
	public void set(long id){
		// A negative id only clears the relation.
		clear();
		if(id >= 0) add(id);
	}

	/**
	 * clear relation and add element
	 * @param e
	 */
	public void set(CmsElement e){
		// Replaces the whole value with one element, or leaves it empty for null.
		clear();
		add(e);
	}
	
	/**
	 * set single element of relation
	 * @param elesum element from storage object of other elements
	 */
	public void set(CmsElementSummary elesum){
		// Replaces the whole value with one summary; a null summary leaves it empty.
		clear();
		add(elesum);
	}
		
	/**
	 * The setters return this so calls can be chained.
	 */
	public RelationAttribute setAllowSearch(boolean allowSearch) {
		this.allowSearch = allowSearch;
		return this;
	}
	
	public RelationAttribute setDeleteRemoved(boolean delete){
		doDeleteRemoved = delete;
		return this;
	}
	
	public RelationAttribute setDirection(int direction) {
		this.direction = direction;
		return this;
	}
	
	public void setElementAttribute(long relationid, String key, String value){
		// Updates an attribute of a subelement's full object, loading it if not yet cached;
		// unknown ids are ignored.
		CmsElement e = getFullElement(relationid);
		if(e != null) e.setAttributeValue(key, value);
	}

	public RelationAttribute setRemoveRemoved(boolean remove){
		doRemoveRemoved = remove;
		return this;
	}

	@Override
	public void setValue(DataRecord row, boolean fromVersion) {
		// Single relations read columns built from parent element code and attribute code, e.g.
		// "article" and "author" give "idarticleauthor", "articleauthor" and "articleauthorlang";
		// a summary without element code is not set, and any exception is logged as a warning
		// without changing the value.
		if(isSingle()){
			
			try{
				/*
				 * id of the related element, -1 if not set
				 */
				long id = row.getLong("id" + parent.getElementcode() + code, -1L);
				
				if(id >= 0){
					String title = row.getString(parent.getElementcode() + code);
					String titlelang = row.getString(parent.getElementcode() + code + "lang");
					String uuid = row.getString(parent.getElementcode() + code + "uuid");
					
					// summary must have a type to be valid
					CmsElementSummary s = new CmsElementSummary(getParent(), id, title, titlelang);
					if(s.getElementcode() != null){
						set(new CmsElementSummary(getParent(), id, title, titlelang));
					}
				}else{
					clear();
				}
			}catch(Exception e){	
				getApplication().getLogger().log(Level.WARNING, "Error reading relation " + getIdentifier(), e);
			}
		}else{
			// set many relations
			parent.getApplication().getDatastorage().loadElementRelation(parent, this);
		}
	}

	@Override
	public void setValue(String value) {
		// Delegates to the data storage, which fills this relation from the given id string.
		parent.getApplication().getDatastorage().loadElementRelationByIds(parent, this, value);
	}

	@Override
	public void setValue(Element xml) {
		// Import without a zip archive.
		setValue(xml, null);
	}
	
	public void setValue(Element xml, ZipFile zipfile) {
		// Clears first, so a null element leaves the relation empty; each child needs "uuid" and
		// "id" attributes.
		clear();
		
		if(xml == null) return;
		
		// add all other relations
		for(Element ele : (List<Element>)xml.getChildren()){
			try{
				// Subelements found by uuid (id > 0) are updated from the XML, others are created
				// from the tag name; both record old id to new id in idmapping.
				if(isSubelement()){
					// relation is to sub element
					
					// check if element already exist by uuid
					UUID uuid = UUID.fromString(ele.getAttributeValue("uuid"));
					long existingid = application.getDatastorage().getElementId(uuid);
					
					long oldid = ele.getAttribute("id").getLongValue();
					
					if(existingid > 0){
						// use existing element is DB, do update
						CmsElement updatedele = parent.getApplication().loadElement(existingid, parent.getCurrentUser());
						
						updatedele.update(ele, zipfile);
						
						// add to this element
						addFullElement(updatedele);
						
						idmapping.put(oldid, existingid);
					}else{	
						CmsElement copy = application.createElement(ele.getName(), getParent().getCurrentUser());
						copy.update(ele, zipfile);
										
						addFullElement(copy);
						
						idmapping.put(oldid, copy.getId());
					}
				}else{
					// relations to normal element
					
					// check if element already exist by uuid
					UUID uuid = UUID.fromString(ele.getAttributeValue("uuid"));
					// Known uuids link the existing element; unknown ones keep the XML id in
					// temporaryElements for applyTemporaryElementIds.
					long id = application.getDatastorage().getElementId(uuid);
					if(id > 0){
						// link with existing relation
						add(id);
					}else{
						// element not known - keep its id for later
						temporaryElements.add(Long.parseLong(ele.getAttributeValue("id")));
					}
				}
			}catch(Exception e){
				// A failing child is logged and skipped, and the loop continues with the next one.
				getApplication().getLogger().log(Level.SEVERE, e.getMessage(), "Error reading from XML : ID = " + ele.getAttributeValue("id") + " -> nothing added...");
			}
		}
	}
	
	/**
	 * calculate number of relations without 'trash' elements
	 * @return
	 */
	public int size(){
		// Counts non-trash summaries only, e.g. three entries with one trash give 2.
		int size = 0;
		for(CmsElementSummary e : elements){
			if(!e.isTrash()) size++;
		}
			
		return size;
	}
	
	/**
	 * @return xml of all relations, full elements for subelements
	 */
	@Override
	public Element toJDOMElement() {
		// Root element named after the attribute code; subelements are written as full elements in
		// cache order, other relations as summaries in list order with trash included.
		Element xml = new Element(code);
		
		if(isSubelement()){
			// all sub elements as attribute -> no element summary can provide this
			for(CmsElement ele : getFullElements()){
				xml.addContent(ele.toJDOMElement(false, true));
			}
			
		}else{
			// loop over relation summaries
			for(CmsElementSummary e : elements){		
				xml.addContent(e.toJDOMElement());		
			}
		}
		
		return xml;
	}
}
