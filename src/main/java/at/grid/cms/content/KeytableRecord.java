package at.grid.cms.content;

/**
 * A record of a single key in a keytable.<p>
 */
public class KeytableRecord implements Comparable<KeytableRecord> {

    /** id of the entry. */
    public long id;
    /** term name of the entry. */
    public String term;
    /** sort position of the entry. */
    public int sort;
    /** the color, if defined. */
    public Integer color = null;
    
    /**
     * Create a new key entry.<p>
     * 
     * @param id the id of the entry
     * @param term the name of the entry
     * @param sort the sort position of the entry
     */
    public KeytableRecord(long id, String term, int sort) {
        
        this.id = id;
        this.term = term;
        this.sort = sort;        
    }
    
    /**
     * Compare this keytable record to another keytable record based on the sort value.<p>
     * 
     * @param o the record to compare
     * 
     * @return a compare value based on sort values
     */
    @Override
    public int compareTo(KeytableRecord o) {        
        // Ordering uses only sort, so records with equal sort compare as equal regardless of id or
        // term.
        if (sort==o.sort) {
            return 0;
        } else {
            // Comparison rather than subtraction, so values far apart cannot overflow int.
            return (sort < o.sort) ? -1 : 1;
        }        
    }
    
    /**
     * Return the name of the entry.<p>
     * 
     * @return the name of the entry
     */
    @Override
    public String toString() {
        
        // Null when the record has no term.
        return term;
    }
}
