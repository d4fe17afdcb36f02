/*
 * Describes one SQL join and the fields to select through it. getJoin renders " <type> JOIN
 * [(subquery) AS ]table[ AS alias] ON (alias.joinColumn = sourceAlias.sourceColumn[ AND
 * condition]) ". The shorter constructors use the source table name as the source alias and leave
 * the join alias null, so the join table name qualifies the ON clause. Select fields and their
 * optional aliases are stored for the code that builds the select list.
 */
package at.grid.cms.search.depricated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableJoin {
    /**
     * These strings are inserted directly before " JOIN ".
     */
    public static final String INNER_JOIN = "INNER";
    public static final String LEFT_JOIN = "LEFT";
    public static final String RIGHT_JOIN = "RIGHT";
    
    String condition;
    String subquery;
    String sourceColumn;
    String sourceTable;
    String joinColumn;
    String joinTable;
    String joinAlias;
    String sourceAlias;
    String joinType;
    
    List<String> selectFields;
    Map<String, String> fieldAliases;
    
    public TableJoin(String joinType, String sourcetable, String sourcecolumn, String jointable, String jointablecolumn) {
        this(joinType, sourcetable, sourcetable, sourcecolumn, jointable, null, jointablecolumn, null);
    }
    
    /**
     * With a subquery, the jointable name becomes the name after AS that the subquery result is
     * known by.
     */
    public TableJoin(String joinType, String subquery, String sourcetable, String sourcecolumn, String jointable, String jointablecolumn) {
        this(joinType, sourcetable, sourcetable, sourcecolumn, jointable, null, jointablecolumn, subquery);
    }
    
    public TableJoin(String joinType, String sourcetable, String sourceAlias, String sourcecolumn, String jointable, String jointableAlias, String jointablecolumn, String subquery) {
        this.subquery = subquery;
        this.sourceColumn = sourcecolumn;
        this.sourceTable = sourcetable;
        this.joinColumn = jointablecolumn;
        this.joinTable = jointable;
        this.joinAlias = jointableAlias;
        this.sourceAlias = sourceAlias;
        this.joinType = joinType;
        this.selectFields = new ArrayList<String>();
        this.fieldAliases = new HashMap<String, String>();
    }
    
    public void addSelectField(String field){
    	selectFields.add(field);
    }
    
    /**
     * Adding the same field twice lists it twice and keeps only the last alias.
     */
    public void addSelectField(String field, String alias){
        selectFields.add(field);
        fieldAliases.put(field, alias);
    }
    
    public String getAlias(String field){
        return fieldAliases.get(field);
    }
    
    public List<String> getFields(){
    	return selectFields;
    }
    
    public String getJoin() {
        StringBuffer buffer = new StringBuffer(" ");
        buffer.append(joinType);
        buffer.append(" JOIN ");
        if(subquery != null) buffer.append("(" + subquery + ") AS ");
        buffer.append(joinTable);
        if (joinAlias != null) buffer.append(" AS " + joinAlias);
        buffer.append(" ON (");
        buffer.append(getJointableAlias());
        buffer.append(".");
        buffer.append(joinColumn);
        buffer.append(" = ");
        buffer.append(sourceAlias);
        buffer.append(".");
        buffer.append(sourceColumn);
        if(condition != null) buffer.append(" AND " + condition);
        buffer.append(") ");
        return buffer.toString();
    }
    
    /**
     * Falls back to the table name, so the ON clause always has a qualifier.
     */
    public String getJointableAlias() {
        if (joinAlias == null) {
            return joinTable;
        } else {
            return joinAlias;
        }
    }
    
    public boolean hasAlias(String attribute){
        return fieldAliases.containsKey(attribute)  ;
    }
    
    /**
     * Replaces any earlier condition; the condition is ANDed into the ON clause.
     */
    public void setCondition(String condition){
        this.condition = condition;
    }
}
