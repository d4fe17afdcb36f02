/*
 * Keeps the ids selected for one filter criterion and notifies the owning filter when they change.
 * Adding fires the filter's change event. Clearing and removing reset the filter's search result
 * and, when its trigger is enabled, invoke the FILTER_CHANGED action.
 */
package at.grid.themis.ontology;

import at.grid.themis.ontology.action.ThemisAction;

import java.util.ArrayList;

/**
 * List with multiple items for a filter (e.g. elements).
 * 
 * @see ThemisFilter
 *
 */
public class ThemisFilterListItem {
    private ThemisFilter filter;
    private ThemisApplication app;
    protected ArrayList<Long> items = new ArrayList<>();
    
    public ThemisFilterListItem(ThemisFilter filter, ThemisApplication app) {
        this.filter = filter;
        this.app = app;
    }
    
    private void setFilterChanged(Object source) {
        filter.resetSearchResult();
        if (filter.isTriggerEnabled()) {
            app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source));
        }
    }
    
    public void addItem(long id, Object source) {
        // A duplicate or -1 is ignored and fires nothing, so addItem never stores either.
        if (!items.contains(id) && id != -1) {
            items.add(id);
            filter.fireChanged(source);
        }
    }
    
    public void clear(Object source) {
        items.clear();
        setFilterChanged(source);
    }
    
    public long getFirstItem() {
        return isEmpty() ? -1 : getList().get(0);
    }
    
    public ArrayList<Long> getList() {
        return items;
    }
    
    public boolean isEmpty() {
        return items.isEmpty();
    }
    
    public boolean isSizeOne() {
        return items.size() == 1;
    }
    
    public void removeItem(long id, Object source) {
        // The long is boxed, so this removes the element equal to id rather than the element at an
        // index.
        items.remove(id);
        setFilterChanged(source);
    }
    
    public void setItem(long id, Object source) {
        // -1 clears a non-empty list; on an empty list it reaches addItem, which ignores it, so
        // nothing fires. Any other id replaces the list with that single id.
        if (id == -1 && !items.isEmpty()) {
            clear(source);
            return;
        }
        items.clear();
        addItem(id, source);
    }
    
    /**
     * Replaces the contents without notifying the filter.
     */
    public void setList(ArrayList<Long> newList) {
        items.clear();
        items.addAll(newList);
    }
    
}
