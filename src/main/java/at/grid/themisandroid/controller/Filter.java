/*
 * Each constant narrows a ThemisFilter in its own way: open status, open-check status, one plan,
 * to-dos, due dates or the current event, while NO_FILTER leaves it unchanged. The overloads that
 * take a planId store it on the constant before applying it. Without a ThemisFilter argument, the
 * application's shared filter is used.
 */
package at.grid.themisandroid.controller;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;

public enum Filter {
    NO_FILTER, DEFECT_FILTER, DEFECT_CHECK_FILTER, PLAN_FILTER, TODO_FILTER, DUEDATE_FILTER, EVENT_FILTER;

    /**
     * Enum constants are single instances, so this plan id is shared by every user of PLAN_FILTER
     * and stays until it is set again; it is -1 until then.
     */
    private long planId = -1;

    public void setFilter() {
        setFilter(ThemisApplication.getInstance().getFilter());
    }

    public void setFilter(long planId) {
        this.planId = planId;
        setFilter();
    }

    public void setFilter(ThemisFilter themisFilter) {
        if (themisFilter == null) {
            return;
        }
        switch (this) {
            case DEFECT_FILTER:
                themisFilter.setStatus(ThemisFilter.STATUS_OPEN, null);
                break;
            case DEFECT_CHECK_FILTER:
                themisFilter.setStatus(ThemisFilter.STATUS_OPEN_CHECK, null);
                break;
            case PLAN_FILTER:
                themisFilter.getPlanId().setItem(planId, null);
                break;
            case TODO_FILTER:
                themisFilter.setTodoFilter();
                break;
            case DUEDATE_FILTER:
                themisFilter.setDuedateFilter();
                break;
            case EVENT_FILTER:
                themisFilter.setCurrentEventFilter();
                break;
        }
    }

    public void setFilter(ThemisFilter themisFilter, long planId) {
        this.planId = planId;
        setFilter(themisFilter);
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }
}
