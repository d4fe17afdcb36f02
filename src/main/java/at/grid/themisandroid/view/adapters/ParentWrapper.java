/*
 * Pairs a group's own element with its child list for the expandable adapter, which draws the
 * parent row from the element and the child rows from the list. isInitiallyExpanded returns false,
 * so groups start collapsed.
 */
package at.grid.themisandroid.view.adapters;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public class ParentWrapper<T> implements Parent<T> {

    private List<T> childsList;
    private T ele;

    public ParentWrapper(T mEle, List<T> childsList) {
        this.childsList = childsList;
        this.ele = mEle;
    }

    @Override
    public List<T> getChildList() {
        return childsList;
    }

    public T getEle() {
        return ele;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public void setEle(T ele) {
        this.ele = ele;
    }
}
