/*
 * Base for a web list page that runs a SQL-backed element search from request parameters and
 * renders results, sorting and summary text. initialise reads the request and picks one branch.
 * The "reset" parameter discards the search, "resort" re-runs the existing search with a new
 * order, and "runsearch" (or alwaysSearch) builds a fresh search. A fresh search clears state,
 * sets the sort, and adds select fields and the element type from subclass hooks. It then rebuilds
 * columns and executes. The CmsSqlSearch is created lazily and shared by all of these steps until
 * reset drops it. The getter helpers turn the stored results, criteria, errors and sort state into
 * localized text or HTML.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.servlet.CmsRequest;
import at.grid.cms.storage.DataRecord;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractWebSearch {

	private String baseurl;
	private CmsSqlSearch search;

	/**
	 * Becomes true after the first fresh search and gates the resort branch; reset sets it back to
	 * false.
	 */
	private boolean runsearch = false;

	private ArrayList<String> searchcriteria = new ArrayList<String>();

	protected List<DataRecord> results=new ArrayList<DataRecord>(); 

	private ArrayList<String> errors = new ArrayList<String>();

	/**
	 * sortfield and sortdirection change only when a request carries a sort value; getSortLink and
	 * getSortInfo read them.
	 */
	public String sortfield = "meta_title";
	
	public String sortdirection = "ASC";
	
	private String urlprefix = "";

	private String requesturl = "";

	/**
	 * Stored only by a fresh search and nulled by reset. The parameter helpers fall back to their
	 * defaults while it is null.
	 */
	protected CmsRequest request = null;

	private CmsApplication app;

	private CmsUser user;

	private ArrayList<ListColumn> columns= new ArrayList<ListColumn>();

	/* zeigt an, ob die Anzeige der Sortierung angezeigt werden soll */
	protected boolean showSort = true;
	
	/* zeigt an, ob die Anzeige der Suchkriterien angezeigt werden soll */
	protected boolean showSearchCriteria = true;

	protected boolean alwaysSearch = false;

	public AbstractWebSearch(CmsApplication app, CmsUser user) {
		this.app=app;
		this.user=user;
	}


	/**
	 * Runs the shared search and replaces the results list with the search's own result list.
	 */
	protected void executeSearch(){
		this.results = getSearch().search().getResult();
	}

	/**
	 * Meta fields are always selected. Extra attributes are added only when a subclass supplies
	 * both a comma list and an element type; each name is resolved on that type's default element.
	 */
	protected void addSelectFields(CmsRequest request){

		getSearch().addSelectMeta();
		if (getSelectAttributes() != null && getElementType() != null) {
			CmsElement ce = getApplication().getDefaultElement(getElementType());
			String[] attrlist = getSelectAttributes().split(",");
			for (String attr : attrlist) {
				getSearch().addSelectAttribute(ce.getAttribute(attr));
			}
		}
	}

	protected void addError(String error){
		errors.add(error);
	}

	/**
	 * Columns are appended in call order, so the first added is the first in the list.
	 */
	public ListColumn addColumn(ListColumn listColumn){
		if (columns==null){
			columns=new ArrayList<ListColumn>();
		}
		columns.add(listColumn);
		return listColumn;
	}
	
	public ListColumn addColumn(String name, String header){
		ListColumn result=new ListColumn(name, header, this);
		addColumn(result);
		return result;
	}

	public ListColumn addColumn(String name, String header, int position, boolean visible){
		ListColumn result=new ListColumn(name, header, position, this, visible);
		addColumn(result);
		return result;
	}

	public ListColumn addColumn(String name, String header, String link){
		ListColumn result=new ListColumn(name, header, link, this);
		addColumn(result);
		return result;
	}

	protected String defaultSortClause() {
		return "meta_title ASC";
	}

	protected void applyElementType(CmsRequest request) {
		if (getElementType() != null) {
			getSearch().setElementtypes(getElementType());
		}
	}
	
	
	/**
	 * One column per select attribute, with header "{attr}". Only the first column links, keyed by
	 * meta_id. For example, "title,price" gives a linked title column and a plain price column.
	 */
	protected void addLinkColumns(CmsRequest request) {
		// jetzt noch die Spaltendefinition
		if (getSelectAttributes() != null && getElementType() != null) {
			String[] attrlist = getSelectAttributes().split(",");
			boolean	first = true;
			for (String attr : attrlist) {
				if (first) {
					this.addColumn(attr, "{" + attr + "}").setLink(attr, "meta_id");
				} else  {
					this.addColumn(attr, "{" + attr + "}");
				}
				first = false;
			}
		}
	}


	protected boolean isAlwaysSearch(){
		return alwaysSearch;
	}

	protected String getSelectAttributes(){
		return null;
	}

	public boolean didSearch(){
		return runsearch;
	}

	public boolean doShowSearchcriteria(){
		return showSearchCriteria;
	}
	
	public boolean doShowSort(){
		return showSort;
	}
	
	protected String getElementType(){
		return null;
	}


	/**
	 * isSearchTrash is read only when the search is created. After reset nulls the field, the next
	 * call builds a new search and reads it again.
	 */
	protected CmsSqlSearch getSearch() {
		if (this.search==null){
			this.search=new CmsSqlSearch(getApplication(), getUser(), isSearchTrash());
		}
		return search;
	}

	protected boolean isSearchTrash() {
		return false;
	}


	public CmsApplication getApplication() {
		return app;
	}

	public String getBaseURL() {
		return baseurl;
	}

	public int getColumnCount(){
		if (this.columns==null) return 0;
		return this.columns.size();
	}
	
	public ArrayList<ListColumn> getColumns() {
		return columns;
	}

	public String getCriteriaInfo() {

		StringBuilder sb = new StringBuilder();

		Locale locale=getUser().getCurrentLocale();

		sb.append(getApplication().getResourceText("app.search.criteria", locale));
		sb.append(":");

		for (String s : getSearchCriteria()) {
			sb.append("\n");
			sb.append(s);
		}

		return sb.toString();
	}


	public String getDownloadLinks() {
		return getDownloadLinks("xls,pdf");
	}

	
	/**
	 * Methode liefert Links zu den Downloadmoeglichkeiten einer Liste. 
	 * Verfuegbare Moeglichkeiten werden per Kommaliste noch mit exporttypes (xls,pdf) uebergeben.
	 */
	public String getDownloadLinks(String exporttypes) {
		StringBuilder sb = new StringBuilder();

		Locale locale=getUser().getCurrentLocale();

		sb.append(app.getResourceText("app.searchinfo.download", locale));
		sb.append(":  ");
		// Each export link is added only when its application property equals "true", ignoring
		// case, and exporttypes contains the type name as a substring. The topic text is looked up
		// under "app.topic." plus the concrete subclass's simple name.
		if ("true".equalsIgnoreCase(getApplication().getProperty("web.export.xls", "false")) 
				&& exporttypes.indexOf("xls")>=0) {
			sb.append("<a href=\"");
			sb.append(app.getServletUrl());
			sb.append("/export?exporttype=excel&topic="+getApplication().getResourceText("app.topic."+this.getClass().getSimpleName(), locale)+"\">");
			sb.append("<img border=\"0\" src=\"");
			sb.append(app.getResourceUrl());
			sb.append("icons/excel.gif\" /></a> ");

		}
		if ("true".equalsIgnoreCase(getApplication().getProperty("web.export.pdf", "false"))
				&& exporttypes.indexOf("pdf")>=0) {
			sb.append("<a href=\"");
			sb.append(app.getServletUrl());
			sb.append("/export?exporttype=pdf&topic="+getApplication().getResourceText("app.topic."+this.getClass().getSimpleName(), locale)+"\" > ");				

			sb.append("<img border=\"0\" src=\"");
			sb.append(app.getResourceUrl());			
			sb.append("icons/pdf.gif\"> </a>");
			sb.append("&nbsp;&nbsp;&nbsp;");
		}
		return sb.toString();
	}


	public String getErrorInfo() {

		StringBuilder sb = new StringBuilder();

		Locale locale=getUser().getCurrentLocale();

		sb.append(getApplication().getResourceText("app.search.errors", locale));
		sb.append(": ");

		for (String s : getErrors()) {
			sb.append("\n");
			sb.append(s);
		}

		return sb.toString();

	}
	
	public ArrayList<String> getErrors(){
		return errors;
	}

	public String getParameter(String name, String def) {
		if (this.request==null) return def;
		return this.request.getParameter(name, def);
	}

	public ArrayList<String> getParameters(String prefix) {
		if (this.request==null) return new ArrayList<String>();
		return this.request.getParameters(prefix);
	}


	/**
	 * Returns a one-element list holding def when there is no request or the parameter is absent.
	 */
	public ArrayList<String> getParameters(String prefix, String def) {
		ArrayList<String> defaults=new ArrayList<String>();
		defaults.add(def);
		if (this.request==null) return defaults;
		if (this.request.hasParameter(prefix)){
			return this.request.getParameters(prefix);
		}
		return defaults;
	}


	public ArrayList<String> getParameters(String prefix, ArrayList<String> def) {
		if (this.request==null) return def;
		if (this.request.hasParameter(prefix)){
			return this.request.getParameters(prefix);
		}
		return def;
	}


	/**
	 * The "resort" marker in the URL sends the next initialise call into the re-sort branch.
	 */
	public String getRedirectLink(String field, String direction){
		return requesturl + "?resort&sort="+field+"&sortdirection="+direction;
	}


	public List<DataRecord> getResult() {
		return results;
	}


	public ArrayList<String> getSearchCriteria() {
		return searchcriteria;
	}


	public String getSearchInfo() {

		StringBuilder sb = new StringBuilder();
		
		Locale locale=getUser().getCurrentLocale();

		sb.append(app.getResourceText("app.searchinfo.numberofresults", locale));		
		sb.append(": <b>");
		if (getResult()!=null){
			sb.append(getResult().size());
		} else {
			sb.append("-");
		}
		sb.append("</b>");
		sb.append("&nbsp;&nbsp;&nbsp;");
		sb.append(app.getResourceText("app.searchinfo.searchtime", locale));
		sb.append(": ");
		sb.append(getSearch().getSearchTime());
		sb.append("&nbsp;&nbsp;&nbsp;");

		return sb.toString();

	}


	public String getSearchSql() {
		return getSearch().getSql();
	}


	public String getSortInfo(){
		StringBuilder sb = new StringBuilder();

		Locale locale=getUser().getCurrentLocale();

		sb.append(app.getResourceText("app.sort.intro", locale));

		if (sortfield.equals("meta_title")) {
			sb.append("\n");
			sb.append("Standard");		
		} else {
			sb.append("\n");
			sb.append(getApplication().getResourceText("app.list."+this.getClass().getSimpleName()+"."+sortfield, locale));				
		}

		sb.append(" ");
		sb.append(app.getResourceText("app.sort.direction."+this.sortdirection, locale));
		return sb.toString();
	}


	/**
	 * Asking for the current sort field yields DESC, and any other field yields ASC. For example,
	 * with sortfield "price", getSortLink("price") ends in "sort=price&sortdirection=DESC"
	 * whatever the current direction. getSortLink("title") ends in "sortdirection=ASC".
	 */
	public String getSortLink(String field){
		String newsort = "ASC";
		if (field.equals(this.sortfield)){
			newsort = "DESC";
		}
		return requesturl + "?resort&sort="+field+"&sortdirection="+newsort;
	}


	public String getSortfield() {
		return sortfield;
	}

	
	/**
	 * Returns 0.0 when there are no results. Records whose field is empty are skipped, and the
	 * others are added through getFloat.
	 */
	public double getSum(String fieldname){
		List<DataRecord> records=this.getResult();
		if (records==null) return 0.0;
		double sum=0;
		for (DataRecord record : this.getResult()){
			if (!record.isEmpty(fieldname)){
				sum+=(double)record.getFloat(fieldname);
			}
		}
		return sum;
	}

	
	public String getSumAsString(String fieldname, NumberFormat nf){
		double sum=getSum(fieldname);
		// A total of exactly zero, whether from no values or from values cancelling out, renders
		// as an empty string.
		if (sum==0.0) return "";
		return nf.format(sum);
	}

	
	public String getUrlprefix() {
		return urlprefix;
	}


	public CmsUser getUser() {
		return user;
	}


	public boolean hasErrors(){
		return !getErrors().isEmpty();
	}

	public boolean hasParameterValue(String key){
		if (this.request==null) return false;
		return this.request.hasParameterValue(key);
	}

	public boolean hasSumFields(){
		for (ListColumn column : this.columns){
			if (column.sumField!=null) return true;
		}
		return false;
	}

	/**
	 * baseurl is the full request URL with the URI suffix cut off by length. A 30-character URL
	 * with a 9-character URI keeps the first 21 characters, that is scheme, host and port.
	 */
	public final void initialise(CmsRequest request) {
		
		this.urlprefix = request.getContextPath();
		
		this.requesturl = request.getRequest().getRequestURI();
		String requestURL = request.getRequest().getRequestURL().toString();
		this.baseurl =  requestURL.substring(0, requestURL.length() - requesturl.length());
		
		// Precedence is fixed: reset beats resort, and resort beats runsearch; alwaysSearch only
		// applies when neither of the first two is present.
		if (request.hasParameter("reset")) {
			reset();
		} else if (request.hasParameter("resort")) {

			// A re-sort reuses the existing search with its select fields and element type,
			// changing only the order before re-executing.
			if (didSearch()) {
				setSort(request);
				executeSearch();
			} else {
				addError("Neue Sortierung erst nach erstmaliger Suche möglich");
			}

		} else if (request.hasParameter("runsearch") || isAlwaysSearch()) {

			this.request = request;

			getSearch().clear();
			this.searchcriteria.clear();
			this.errors.clear();
			this.results.clear();
			// Columns are rebuilt by addLinkColumns below, so any column added before a fresh
			// search is lost.
			this.columns.clear();

			// The sort must be on the search before executeSearch runs it.
			this.setSort(request);

			addSelectFields(request);
			
			applyElementType(request);

			addLinkColumns(request);

			executeSearch();
			runsearch = true;
		}

	}
	
	public boolean isEmpty(){
		return this.results.isEmpty();
	}

	/**
	 * Errors, criteria, columns and the sort field and direction are kept. Only the request,
	 * search, results and searched flag are reset.
	 */
	public void reset() {
		this.request = null;
		this.search = null;
		this.results.clear();
		this.runsearch = false;
	}
	
	
	public void setRequestUrl(String url) {
		this.requesturl=url;
	}
	
	
	/**
	 * Without a sort value the default clause is applied and the stored field and direction stay
	 * as they were. Otherwise the field must match isSortFieldName or becomes meta_title, and the
	 * direction becomes DESC or ASC. For example, "sort=price&sortdirection=desc" gives "price
	 * DESC", while "sort=1x" gives "meta_title ASC".
	 */
	public void setSort(CmsRequest request) {
		if (!request.hasParameterValue("sort")) {
			getSearch().setSort(this.defaultSortClause());
		} else {
			sortfield = request.getParameter("sort", "meta_title");
			sortdirection = request.getParameter("sortdirection", "ASC");
			if (!isSortFieldName(sortfield)) {
				sortfield = "meta_title";
			}
			sortdirection = "DESC".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
			getSearch().setSort(sortfield + " " + sortdirection);
		}
	}

	/**
	 * Requires a letter or underscore first, then letters, digits, underscores or dots.
	 * "meta.title" passes, but "title desc" fails on the space.
	 */
	private static boolean isSortFieldName(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_.]*");
	}
	
	public void setUrlPrefix(String prefix){
		this.urlprefix = prefix;
	}
	
	

}
