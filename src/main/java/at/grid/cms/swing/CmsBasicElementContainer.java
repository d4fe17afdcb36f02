package at.grid.cms.swing;

import at.grid.cms.search.depricated.CmsSearchCore;

import java.util.ArrayList;

/**
 * basic implementation of a list model used for type structured elements.
 * 
 * 
 */
public class CmsBasicElementContainer extends ArrayList<CmsBasicElement> {

    /**
     * the selected item used by ComboxBoxModel.
     */
    private CmsBasicElement selected = null;

    public CmsBasicElementContainer() {
        super();
    }

    /**
     * creates this model and directly populates it from the given search core.
     * 
     * @param data
     *                the search core to read the elements from.
     */
    public CmsBasicElementContainer(CmsSearchCore data) {
        super();
        populate(data);
    }

    public void addElement(Object arg0) {
        add((CmsBasicElement) arg0);
    }

    public Object getElementAt(int index) {
        return get(index);
    }

    public Object getSelectedItem() {
        return selected;
    }

    public int getSize() {
        return size();
    }

    /**
     * inserts an object at the given position.
     * 
     * @param arg0
     * @param index
     */
    public void insertElementAt(Object arg0, int index) {
        add(index, (CmsBasicElement) arg0);
    }

    public void populate(CmsSearchCore data) {

    	if (!data.hasNextRow()){
    		//rewind search core to first item
    		data.search();
    	}

        while (data.hasNextRow()) {
            add(new CmsBasicElement(data.nextRow()));
        }
    }

    public void removeElement(Object arg0) {
        remove((CmsBasicElement) arg0);
    }

    public void removeElementAt(int index) {
        remove(index);
    }

    public void setSelectedItem(Object selected) {
        this.selected = (CmsBasicElement) selected;
    }
}
