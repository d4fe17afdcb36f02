/*
 * Base class for these search types. It collects search state through setters: freetext, ids, a
 * where clause, attribute conditions, table joins, element types, sort settings and display
 * columns. search() stores the subclass's fetchResult in searchResult, which every result accessor
 * reads: row cursors, id and summary lists, and the HTML renderers. Most accessors return an empty
 * value before search() runs, but toHtmlSelect needs a prior search. Display columns and headers
 * default to meta_title/meta_summary and Title/Summary until addTableCol is first called.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CmsSearchCore extends CmsSearch {
    
    /**
     * ASCENDING and DESCENDING are stored in sortdirection; FORMAT_TABLE and FORMAT_LIST select
     * the renderer that toHtml uses.
     */
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;
    public static final int FORMAT_LIST = 2;
    public static final int FORMAT_TABLE = 1;    
    /**
     * Null until search() runs, then replaced on each call.
     */
    SearchResult searchResult;
    String freetext = null;
    boolean freetextExact = false;
    int sortdirection = ASCENDING;
    String whereClause = "";
    /**
     * SQL text taken from the last non-null result; getSql returns it.
     */
    String sql2 = null;
    /**
     * Separate condition strings added by subclasses, such as CmsElementSearch.
     */
    ArrayList<String> attributeSearch = new ArrayList<String>();
    String ids = null;
    int startRow = 0;

    /**
     * Lazily created on first add; until then the getters return null or the defaults.
     */
    private ArrayList<String> searchcols = null;
    private ArrayList<String> tablecols = null;
    /**
     * Maps a display column to the column whose value is passed to showElement when the cell is
     * clicked in table output.
     */
    HashMap<String,String> tableColReferences = new HashMap<String,String>();
    List<TableJoin> tableJoins = new ArrayList<TableJoin>();
    String[] elementtypes = null;
    /**
     * Kept parallel to tablecols: addTableCol creates and appends both together, so header i
     * labels column i.
     */
    private ArrayList<String> tablecolheaders = null;
    boolean showIcon = true;
    int outputFormat = FORMAT_TABLE;
    
    public CmsSearchCore (CmsApplication application, CmsUser user) {
        super(application, user);
    }  
    
    /**
     * Renders each row as one cell: the first column as a bold link calling
     * jsObject.showElement(meta_id,'view'), and the second column beneath it. With one configured
     * column, for example getTableCols() = ["name"], tableCols becomes ["name", null] and the
     * second line is dropped.
     */
    private String toHtmlList(String jsObject)  {        
        application.getResourceUrl();
        String[] tableCols = new String [] {"meta_id", "meta_summary"};
        String[] cols = getTableCols();
        
        if (cols.length > 0) {
            tableCols[0] = cols[0];            
        }
        if (cols.length > 1) {
            tableCols[1] = cols[1];
        } else {
            tableCols[1] = null;
        }
        
        StringBuffer tmp_html = new StringBuffer();
        // Toggled after each row so that every other row is shaded grey.
        boolean even = false;
        tmp_html.append("<table width=\"100%\" cellpadding=\"3\" cellspacing=\"0\" border=\"0\">");
        
        tmp_html.append("<thead>");
        tmp_html.append("<tr style=\"background: #BBBBBB; border-top: 2px solid black;\">");
        tmp_html.append("<td>");
        tmp_html.append("Anzahl Suchergebnisse: " + searchResult.size());
        tmp_html.append("</td>");
        tmp_html.append("</tr>");
        tmp_html.append("</thead>");
        
        tmp_html.append("<tbody>");
        for (DataRecord row : searchResult.getResult()) {
        	String bg = "";
       		if (even) {
       		    bg = " background: #DDDDDD;";
       		}     
       		
       		tmp_html.append("\n<tr id=\"cms.search." + row.get("meta_id") + "\" style=\"border-top: 1px solid black;" + bg + "\"><td>");   		
       		tmp_html.append("<p style=\"font-weight: bold; cursor: pointer; margin: 5px 0px;" +  bg + "\"><a onclick=\"" + jsObject + ".showElement(" + row.get("meta_id") + ",'view')\">");   		
       		tmp_html.append(CmsApplication.escapeHtml(row.get(tableCols[0])) + "</a></p>");   		
       		// The second paragraph appears only when a second column exists and the row's value
       		// for it is non-null and non-empty.
       		if (tableCols[1] != null && (row.get(tableCols[1]) != null && !("".equals(row.get(tableCols[1]))))) {
       		    tmp_html.append("<p style=\"margin: 5px 15px;" +  bg + "\">" + CmsApplication.escapeHtml(row.get(tableCols[1])) + "</p>");
       		}
       		tmp_html.append("</td></tr>");
       		even = !even;
        }
        tmp_html.append("</tbody>");
        
        tmp_html.append("</table>");

        return tmp_html.toString();
    }
    
    /**
     * The body is built into its own buffer before the header and appended after it. columnCount
     * adds one for the icon so that the result-count cell spans every column; two columns plus the
     * icon give colspan 3.
     */
    private String toHtmlTable(String jsObject)  {
        
        String resourceUrl = application.getResourceUrl();
        
        String tmp_html = "";
        
        String[] tableCols = getTableCols();
        int columnCount = tableCols.length;
        if (showIcon) columnCount++;
        
        StringBuffer body = new StringBuffer();
        body.append("<tbody>");
        
        boolean even = false;
        for (DataRecord row : searchResult.getResult()) {
            
            String bg = "";
            if (even == true) {
                bg = " background: #DDDDDD;";
            }
            
            body.append("\n<tr id=\"cms.search." + row.get("meta_id") + "\" style=\"border-top: 1px solid black;" + bg + "\">");
            if (showIcon) {
                body.append("<td valign=\"top\"><img onclick=\"" + jsObject + ".showElement(" + row.get("meta_id") + ",'view')\" src=\"" + resourceUrl + "buttons/ele_view.gif\"></td>");   
            }
            
            for (String column : tableCols) {
                body.append("<td valign=\"top\">");
                // A referenced column links to the element whose id is in the referenced column;
                // for example, mapping author to author_id opens row.get("author_id").
                if(tableColReferences.containsKey(column)){
                    body.append("<a style=\"cursor: pointer\" onclick=\"" + jsObject + ".showElement(" + row.get(tableColReferences.get(column)) + ",'view')\">");
                    body.append(CmsApplication.escapeHtml(row.get(column)));
                    body.append("</a>");
                }
                else{
                    body.append(CmsApplication.escapeHtml(row.get(column)));
                }
                body.append("</td>");
            }

            body.append("</tr>");
            even = !even;
        }
        body.append("</tbody>"); 
        body.append("</table>");

        StringBuffer head = new StringBuffer();
        
        head.append("<table width=\"100%\" cellpadding=\"3\" cellspacing=\"0\" rules=\"rows\">");
        
        head.append("<thead>");
        head.append("<tr style=\"background: #BBBBBB; border-top: 2px solid black;\">");
        head.append("<td colspan=\"" + columnCount + "\">");
        head.append("Anzahl Suchergebnisse: " + searchResult.size());
        head.append("</td>");
        head.append("</tr>");
        head.append("<tr style=\"background: #BBBBBB; border-bottom: 2px solid black;\">");
        if (showIcon) {
            head.append("<td>&nbsp;</td>");        
        }
        
        // Headers are read by position, which relies on the lists staying parallel; the two
        // defaults each have two entries.
        String[] tableColHeaders = getTableColHeaders();
        int headerIndex = 0;
        for (String column : tableCols) {
            head.append("<td valign=\"top\">");
            head.append(tableColHeaders[headerIndex++]);
            head.append("</td>");
        }

        head.append("</tr>"); 
        head.append("</thead>");         
        
        head.append(body);
        
        tmp_html = head.toString();

        return tmp_html;
    }
    
    @Override
    protected abstract SearchResult fetchResult();
    
    /**
     * Duplicates are kept; the list is created on first use.
     */
    protected void addSearchColumn(String attributecode) {
        if (searchcols == null) searchcols = new ArrayList<String>();
        searchcols.add(attributecode);
    }
    
    /**
     * Adds two left joins in order. The first joins the relation table, aliased t_<relationcode>,
     * onto tdtaelement.idelement and limits it to this relation code. The second joins the
     * foreignKey table on its idelement to the other end of the relation, so it must come after
     * the first, whose alias it references. For relation code author with FROM_TO this gives "ON
     * (t_author.elementfrom = tdtaelement.idelement AND t_author.relationcode = 'author')", then
     * "ON (foreignKey.idelement = t_author.elementto)".
     */
    public void addRelationJoin(RelationAttribute attribute, String foreignKey, String selectFields){
        String columnFrom, columnTo;
        if(attribute.getDirection() == RelationAttribute.FROM_TO){
            columnFrom = "elementfrom";
            columnTo = "elementto";
        }
        else{
            columnFrom = "elementto";
            columnTo = "elementfrom";
        }
        TableJoin idJoin = new TableJoin(TableJoin.LEFT_JOIN, "tdtaelement", "tdtaelement", "idelement",
                attribute.getTableName(), "t_"+attribute.getRelationcode(), columnFrom, null);
        idJoin.setCondition(idJoin.getJointableAlias() + ".relationcode = '" + attribute.getRelationcode() + "'");
        addTableJoin(idJoin);
        
        // add join on to element target
        TableJoin join = new TableJoin("LEFT", idJoin.getJointableAlias(), columnTo, foreignKey, "idelement");        
        // Each comma-separated field is selected under the alias <relationcode>_<field>; "title"
        // becomes author_title.
        for(String field : selectFields.split(",")){
            join.addSelectField(field, attribute.getRelationcode() + "_" + field);
        }
        addTableJoin(join);
    }
    
    public void addTableCol(String column) {
        addTableCol(column, column);
    }
    
    /**
     * The first call discards the defaults for both columns and headers; after that both lists are
     * appended together to keep them parallel.
     */
    public void addTableCol(String column, String header) {
        if (tablecols == null) {
            tablecols = new ArrayList<String>();
            tablecolheaders = new ArrayList<String>();
        }
        
        tablecols.add(column);
        tablecolheaders.add(header);
    }
    
    /**
     * A later mapping for the same column overwrites the earlier one.
     */
    public void addTableColReference(String column, String referenceColumn) {
        tableColReferences.put(column, referenceColumn);
    }

    /**
     * Splits on commas without trimming, so "a, b" adds " b"; the new columns are appended to any
     * existing ones.
     */
    public void addTableCols(String columns){
        String[] tableCols = columns.split(",");
        for(String column : tableCols){
            addTableCol(column);
        }
    }
    
    public void addTableJoin(TableJoin tableJoin) {
        tableJoins.add(tableJoin);
    }
    
    @Override
    public CmsApplication getApplication() {
        return application;
    }

    /**
     * Returns a new list each call, with table columns first and then search columns; duplicates
     * are kept.
     */
    public List<String> getAttributeCodes(){
        List<String> attrCodes = new ArrayList<String>();
        if(getTableColList() !=  null) attrCodes.addAll(getTableColList());
        if(getSearchColList() !=  null) attrCodes.addAll(getSearchColList());
        return attrCodes;
    }
    
    public ArrayList<String> getAttributeSearch() {
        return attributeSearch;
    }

    public String[] getElementtypes() {
        return elementtypes;
    }

    public String getFreetext() {
        return freetext;
    }

    public boolean getFreetextExact() {
        return this.freetextExact;
    }
    
    public String getIds() {
        return ids;
    }

    /**
     * Returns an empty list before search() runs.
     */
    public List<DataRecord> getResult(){
        if(searchResult == null) return new ArrayList<DataRecord>();
        else return searchResult.getResult();
    }
    
    /**
     * Wraps each result record in a summary, in result order.
     */
    public List<CmsElementSummary> getResultAsElementSummary(){
        List<CmsElementSummary> summaries = new ArrayList<CmsElementSummary>();
        for(DataRecord record : getResult()){
            summaries.add(new CmsElementSummary(getApplication(), record));
        }
        return summaries;
    }
    
    /**
     * Returns null before search() runs, unlike getResult, which returns an empty list.
     */
    public ArrayList<Long> getResultIds() {
        if (searchResult == null) {
            return null;
        }
        else {
            return searchResult.getResultIds();
        }
    }

    public SearchResult getResultTable() {
        return searchResult;
    }

    public List<String> getSearchColList() {
        return searchcols;
    }

    public int getSortdirection() {
        return sortdirection;
    }

    public String getSortfield() {
        return sort;
    }

    @Override
    public String getSql() {
        return sql2;
    }

    /**
     * Defaults match the two default columns from getTableCols.
     */
    public String[] getTableColHeaders() {
        if (tablecolheaders == null) {
            return new String[] { "Title", "Summary" };
        } else {
            return tablecolheaders.toArray(new String[0]);
        }
    }
    public List<String> getTableColList(){
        return tablecols;
    }
    public String[] getTableCols() {
        if (tablecols == null) {
            return new String[] { "meta_title", "meta_summary" };
        } else {
            return tablecols.toArray(new String[0]);
        }
    }

    public List<TableJoin> getTableJoins() {
        return tableJoins;
    }
    
    @Override
    public CmsUser getUser() {
        return user;
    }

    public String getWhereClause() {
        return this.whereClause;
    }
    
    public boolean hasNextRow() {
        if (searchResult == null) {
            return false;
        }
        
        return searchResult.hasNextRow();
    }
    
    public boolean hasPreviousRow() {
        if (searchResult == null) {
            return false;
        }
        
        return searchResult.hasPreviousRow();
    }
    
    public boolean hasTableCol(String column) {
        return (tablecols != null && tablecols.contains(column));
    }
    
    /**
     * Null means either that no search has run or that there are no further rows.
     */
    public DataRecord nextRow() {
        if (searchResult == null) {
            return null;
        }
        
        if (searchResult.hasNextRow()) {
            return searchResult.nextRow();
        } else {
            return null;
        }        
    }
    
    public DataRecord previousRow() {
        if (searchResult == null) {
            return null;
        }
        
        if (searchResult.hasPreviousRow()) {
            return searchResult.previousRow();
        } else {
            return null;
        }        
    }
    
    /**
     * sql2 is updated only for a non-null result, so a null result clears searchResult but keeps
     * the previous SQL.
     */
    @Override
    public SearchResult search() {        
        searchResult = fetchResult();
        
        if (searchResult != null) sql2 = searchResult.getSql();
        
        return searchResult;
    }
    
    @Override
    public void setElementtypes(String elementtypes){
        // A null string leaves the existing element types in place.
        if(elementtypes != null){
            this.elementtypes = elementtypes.split(",");
        }
    }
    
    @Override
    public void setElementtypes(Set<String> elementtypes){
        // Replaces any previous types, copying them in the set's iteration order.
        this.elementtypes = new String[elementtypes.size()];
        int i = 0;
        for(String elementtype : elementtypes){
            this.elementtypes[i++] = elementtype;
        }
    }
    
    public void setFreetext(String s) {
        // An empty string is stored as null; the two-argument overload stores the string as given,
        // including "".
        freetext = ("".equals(s)) ? null : s;
    }
    
    public void setFreetext(String s, boolean exact) {
        freetext = s;
        freetextExact = exact;
    }

    public void setFreetextExact(boolean freetextExact) {
        this.freetextExact = freetextExact;
    }
    
    public void setIds(String ids) {
        // A null or empty value is ignored and keeps the previous ids.
        if (ids == null || "".equals(ids))
            return;

        this.ids = ids;
    }
    
    /**
     * Joins the ids with commas, so [3, 7] gives "3,7". An empty list gives "", which the string
     * overload ignores. A null entry throws NullPointerException when it is unboxed.
     */
    public void setIds(List<Long> ids){
        StringBuffer enumeratedIds = new StringBuffer();
        boolean firstId = true;
        for(long id : ids){
            if(firstId == false) enumeratedIds.append(",");
            firstId = false;
            enumeratedIds.append(id);
        }        
        setIds(enumeratedIds.toString());
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }
    
    public void setOutputFormat(String outputFormatValue) {
        // Any value other than "list" in any case, including null, selects table output.
        setOutputFormat("list".equalsIgnoreCase(outputFormatValue) ? FORMAT_LIST : FORMAT_TABLE);
    }
    
    public void setShowIcon(String show) {
        // Only "yes" in any case enables the icon; null or any other value disables it.
        this.showIcon = "yes".equalsIgnoreCase(show);
    }
    
    public void setShowIcon(boolean show) {
        this.showIcon = show;
    }
    
    public void setSortfield(String column) {
        sort = column;
        sortdirection = ASCENDING;
    }
    
    /**
     * Unlike the one-argument overload, the direction is taken as given.
     */
    public void setSortfield(String column, int direction) {
        sort = column;
        sortdirection = direction;
    }

    /**
     * Takes comma-separated "column:reference" pairs. Entries without a colon are skipped, and
     * parts after a second colon are ignored; "author:author_id,x" adds one mapping.
     */
    public void setTableColReference(String tableRefs){
        String[] tableRefArr = tableRefs.split(",");
        for(String tableRef : tableRefArr){
            String[] colRef = tableRef.split(":");
            if(colRef.length > 1) addTableColReference(colRef[0], colRef[1]);
        }
    }

	/**
	 * Behaves the same as addTableCols: it appends the columns rather than replacing them.
	 */
	public void setTableCols(String columns) {
		String[] tableCols = columns.split(",");
		for(String column : tableCols){
            addTableCol(column);
        }
	}
	
    public void setWhereClause(String sqlWhereClause) {
        this.whereClause = sqlWhereClause;
    }
    
    public int size(){
    	if (searchResult == null) return 0;
    	return searchResult.size();
    }
    
    /**
     * Before search() it logs a warning and returns ""; an unknown format is logged as severe and
     * also returns "".
     */
    public String toHtml(String jsObject) {
        if (searchResult == null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Search not executed");
        } else if (outputFormat == FORMAT_TABLE){
            return toHtmlTable(jsObject);
        } else if (outputFormat == FORMAT_LIST) {
            return toHtmlList(jsObject);            
        } else {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Unknown output format: " + outputFormat);
        }
        
        return "";
    }
    
    /**
     * key and value name the record fields used for each option's value and label. search() must
     * have run, because searchResult is read without a null check.
     */
    public String toHtmlSelect(String name, String id, String key, String value, boolean includeEmpty) { 
        StringBuffer html = new StringBuffer(); 
        html.append("<select name=\"" + name + "\" id=\"" + id + "\">");
        
        if (includeEmpty) {
            html.append("<option value=\"\">-</option>");
        }
        
        for (DataRecord dr : searchResult.getResult()) {
            html.append("<option value=\"" + CmsApplication.escapeHtml(dr.get(key)) + "\">" + CmsApplication.escapeHtml(dr.get(value)) + "</option>");
        }
        
        html.append("</select>");
        
        return html.toString();
    }
    
}
