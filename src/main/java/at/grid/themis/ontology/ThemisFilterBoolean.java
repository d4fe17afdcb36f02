package at.grid.themis.ontology;

/**
 * Filter for boolean values. A value can be either
 * {@link ThemisFilterBooleanValue#YES} or {@link ThemisFilterBooleanValue#NO}
 * ({@link ThemisFilterBooleanValue#NOTSET} in the case of no filtering for this value).
 * 
 * @see ThemisFilter
 *
 */
public class ThemisFilterBoolean {
    public enum ThemisFilterBooleanValue {
        NOTSET, NO, YES
    }
    
    private ThemisFilter filter;
    private ThemisApplication app;
    /**
     * Stays null until a setter runs; it does not start as NOTSET.
     */
    protected ThemisFilterBooleanValue value;

    public ThemisFilterBoolean(ThemisFilter filter, ThemisApplication app) {
        this.filter = filter;
        this.app = app;
    }
    
    public void clear(Object source) {
        setValue(ThemisFilterBooleanValue.NOTSET, source);
    }
    
    public ThemisFilterBooleanValue getValue() {
        return value;
    }
    
    /**
     * 1 maps to NO, 2 to YES, and any other number to NOTSET. Unlike the other setter, this one
     * does not notify the filter.
     */
    public void setValue(int value) {
        ThemisFilterBooleanValue tfbvalue;
        switch (value) {
            case 0:
            default:
                tfbvalue = ThemisFilterBooleanValue.NOTSET;
                break;
            case 1:
                tfbvalue = ThemisFilterBooleanValue.NO;
                break;
            case 2:
                tfbvalue = ThemisFilterBooleanValue.YES;
        }
        this.value = tfbvalue;
    }
    
    public void setValue(ThemisFilterBooleanValue value, Object source) {
        this.value = value;
        filter.fireChanged(source);
    }
}
