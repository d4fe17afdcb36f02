/*
 * Holds the settings shared by element searches: language, element types, sort and trash mode.
 * Subclasses produce the result through fetchResult. search wraps that call, attaches the user,
 * and records the executed SQL, the error flag and the elapsed time for the getters.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;
import at.grid.util.Util;

import java.util.Date;
import java.util.Set;

public abstract class CmsSearch {

	/**
	 * The three trash modes: only non-trashed elements, only trashed elements, or trash status
	 * ignored.
	 */
	public static final int NOTRASHONLY = 1;

	public static final int TRASHONLY = 2;
	
	public static final int IGNORETRASH = 3;

	protected String lang;

	protected String elementTypes;

	String sql;

	private long searchtime;

	protected int trashMode = NOTRASHONLY;

	protected String sort = null;

	protected boolean error = false;

	protected CmsApplication application;
	
	protected CmsUser user;

	public CmsSearch(CmsApplication application, CmsUser user) {
		this.application=application;
		this.user=user;
	}

	protected abstract SearchResult fetchResult();

	/**
	 * Resets trash mode, language, element types and SQL, while sort, the error flag and the
	 * search time are kept.
	 */
	public void clear() {
		this.trashMode = NOTRASHONLY;
		this.lang = null;
		this.elementTypes = null;
		this.sql = null;
	}

	public boolean doSearchNoTrashOnly() {
		return this.trashMode == NOTRASHONLY;
	}

	public boolean doSearchTrashOnly() {
		return this.trashMode == TRASHONLY;
	}

	public CmsApplication getApplication() {
		return application;
	}

	public String getLang() {
		return this.lang;
	}

	public long getSearchTime() {
		return searchtime;
	}


	public String getSort() {
		return sort;
	}

	public String getSql() {
		return sql;
	}

	public CmsUser getUser() {
		return user;
	}

	public boolean hasError() {
		return error;
	}

	/**
	 * Fuehrt die Suche durch und liefert das Ergebnis des Queries.
	 * Wenn das query schief geht, wird das Fehlerflag gesetzt.
	 */

	public SearchResult search() {
		// Elapsed wall-clock time in milliseconds, covering fetchResult and the bookkeeping that
		// follows it.
		long start = new Date().getTime();

		SearchResult sr = fetchResult();
		// fetchResult must return a result object; a null here fails with a NullPointerException.
		sr.setUser(getUser());
		this.sql = sr.getSql();
		error = sr.hasError();

		long end = new Date().getTime();
		searchtime = end - start;

		return sr ;
	}

	public void setElementtypes(String types) {
		this.elementTypes = types;
	}

	public void setElementtypes(Set<String> types) {
		this.elementTypes = Util.toString(types);
	}

	public void setIgnoreTrash() {
		this.trashMode = IGNORETRASH;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * false selects NOTRASHONLY rather than IGNORETRASH; only setIgnoreTrash sets that mode.
	 */
	public void setSearchTrash(boolean trashOnly) {
		this.trashMode = trashOnly ? TRASHONLY : NOTRASHONLY;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

}
