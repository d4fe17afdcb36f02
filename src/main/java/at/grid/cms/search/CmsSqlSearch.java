/*
 * Builds one SQL SELECT over the element table "e" and its language table "el" from accumulated
 * fragments, then runs it through the application's data storage. Callers add select terms, joins
 * and criteria through the add methods in any order, and each method also adds the joins its terms
 * refer to. Repeated joins and repeated select strings are skipped. createSql assembles the
 * selects, then the FROM with its joins in insertion order, then WHERE groups (ANDed inside, ORed
 * across), GROUP BY when aggregates exist, ORDER BY and LIMIT. fetchResult then blanks the term
 * and id of relation targets flagged deleted, and clear resets everything and reseeds the base
 * language join and the user's permission clause.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SearchResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CmsSqlSearch
    extends CmsSearch
    implements Serializable {
  /**
   * Only stored and returned here; the SQL building never reads it.
   */
  private SearchForm searchform;

  /**
   * Each entry is "term AS alias"; selectSources holds the bare term for the same entry, in the
   * same order, and GROUP BY is built from selectSources.
   */
  ArrayList<String> selectClauses = new ArrayList<>();
  ArrayList<String> selectSources = new ArrayList<>();
  /**
   * Holds "function(term)" texts. While it is non-empty, meta_id and meta_uuid are left out of the
   * SELECT and every other source term goes into GROUP BY.
   */
  ArrayList<String> aggregateSelects = new ArrayList<>();
  /**
   * Complete "LEFT JOIN ..." or "INNER JOIN ..." texts, emitted in insertion order, so a join may
   * refer to aliases such as el or ele added before it.
   */
  ArrayList<String> joins = new ArrayList<>();
  /**
   * Either empty or "LIMIT n"; createSql appends it last in every case.
   */
  String limit = "";
  private boolean useElementcodeInAlias = true;
  /**
   * Multi-valued relation attributes whose term columns fetchResult checks against their deleted
   * flag.
   */
  private ArrayList<CmsAttribute> selectRelationAttributes = new ArrayList<>();
  /**
   * Key 1 is the default group. Every group begins with a permission clause, because groups are
   * ORed and each must restrict access on its own.
   */
  HashMap<Integer, ArrayList<String>> whereGroups = new HashMap<>();  // Nested WHERE clauses, nested for each page type

  /**
   * clear empties whereGroups and recreates group 1 through addWhere, together with the base el
   * join. The alias flag is set after clear, which does not depend on it.
   */
  public CmsSqlSearch(CmsApplication application, CmsUser user) {
    super(application, user);
    whereGroups.put(1, new ArrayList());
    clear();
    useElementcodeInAlias = true;
  }

  public CmsSqlSearch(CmsApplication application, CmsUser user, boolean useElementCodeInAlias) {
    super(application, user);
    whereGroups.put(1, new ArrayList());
    clear();
    useElementcodeInAlias = useElementCodeInAlias;
  }

  /**
   * Takes the text before the first "ON" (split is case-sensitive), e.g. "tdtaRelation AS xrel "
   * from "tdtaRelation AS xrel ON ...". Returns true if any recorded join contains it, ignoring
   * case. The join kind is not compared, so an existing INNER JOIN with the same head also blocks
   * a LEFT JOIN.
   */
  private boolean checkTableJoin(String join) {
    String table = join.split("ON")[0];
    for (String current : joins) {
      if (current.toLowerCase().contains(table.toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected SearchResult fetchResult() {
    DataStorage datastorage;
    try {
      datastorage = getApplication().getDatastorage();
    } catch (Exception ex) {
      getApplication().getLogger().severe("This search works only for databases!");
      return null;
    }

    String sql = createSql(getSort());
    SearchResult result = datastorage.executeQuery(sql, true);
    if (result == null) {
      result = new SearchResult();
      result.setSql(sql);
    }

    if (!selectRelationAttributes.isEmpty()) {
      List<DataRecord> records = result.getResult();
      if (records != null) {

        for (DataRecord record : records) {

          for (CmsAttribute attribute : selectRelationAttributes) {

            boolean deleted = record.getBoolean((getAlias(attribute) + "del"), false);

            if (deleted) {
              record.put(getAlias(attribute), "");
              record.put(("id" + getAlias(attribute)), null);
            }

          }

        }

      }
    }

    return result;
  }

  /**
   * A single relation keeps the target id in a field of the parent's table. So the parent table is
   * joined as "ele", and then the target's language row is joined by that field in the current
   * row's language. For example, alias "newsauthor" with field "author" joins "newsauthorele ON
   * newsauthorele.idelement=ele.author".
   */
  protected void addSingleRelationJoin(CmsAttribute attribute) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }

    String fieldname = attribute.getField();
    String code = getAlias(attribute);

    addElementTableJoin(attribute.getParent(), false);
    addLeftJoin("tdtaelementlng AS " + code + "ele ON " + code + "ele.idelement=ele." + fieldname + " AND lower(" + code + "ele.lang)=lower(el.lang)");
  }

  /**
   * The multilingual variant uses alias plus "l" (e.g. "ele" gives "elel"), which is why
   * multilingual fields are read as "elel.field". Both variants match on e.idelement.
   */
  protected void addAliasedElementJoin(CmsElement element, String alias, boolean isML) {
    String sql = (isML)
        // MULTILINGUAL: Get term from the lng table
        ? element.getTablename() + "lng AS " + alias + "l ON " + alias + "l.idelement=e.idelement AND lower(" + alias + "l.lang)=lower(el.lang)"
        // NOT MULTILINGUAL: Get term from the main table
        : element.getTablename() + " AS " + alias + " ON " + alias + ".idelement=e.idelement";
    addLeftJoin(sql);
  }

  /**
   * Add a LEFTJOIN for a @see CmsElement's database table to this search.
   *
   * @param element
   * @param isML
   * @see CmsElement
   */
  protected void addElementTableJoin(CmsElement element, boolean isML) {
    // The fixed aliases "ele" and "elel" are the ones every attribute-based select and where
    // builder in this class refers to.
    addAliasedElementJoin(element, "ele", isML);
  }

  /**
   * Add LEFT JOINs to the elementtype's table and lng table if not already added
   *
   * @param elementtype$
   */
  public void addElementJoin(String elementtype$) {
    addElementJoin(elementtype$, "ele");
  }

  /**
   * Resolves the default element for the type and joins both its plain table (alias) and its
   * language table (alias plus "l").
   */
  public void addElementJoin(String elementtype$, String alias) {

    CmsElement element = getApplication().getDefaultElement(elementtype$);

    addAliasedElementJoin(element, alias, false);
    addAliasedElementJoin(element, alias, true);
  }

  /**
   * Skipped when a join with the same head text is already recorded, which makes repeated calls
   * idempotent.
   */
  public void addInnerJoin(String join) {
    if (checkTableJoin(join)) {
      return;
    }
    joins.add("INNER JOIN " + join);
  }

  public void addLeftJoin(String join) {
    if (checkTableJoin(join)) {
      return;
    }
    joins.add("LEFT JOIN " + join);
  }

  /**
   * Add the joins for a @see RelationAttribute to this search.
   *
   * @param attribute
   * @param addLanguageJoin
   * @see RelationAttribute
   */
  public void addRelationJoin(CmsAttribute attribute, boolean addLanguageJoin) {
    // The cast throws ClassCastException for a non-relation attribute. For FROM_TO the current
    // element is elementFrom and the target is elementTo; otherwise the roles swap. The joins are
    // relation rows (code+"rel"), optionally the target's language row (code+"ele"), and the
    // target element row (code+"e", which supplies the deleted flag). Being LEFT JOINs, elements
    // without relations still appear with nulls, and each related target yields its own row.
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }

    String code = getAlias(attribute);
    RelationAttribute relation = (RelationAttribute) attribute;

    if (relation.getDirection() == RelationAttribute.FROM_TO) {
      addLeftJoin("tdtaRelation AS " + code + "rel ON e.idElement=" + code + "rel.elementFrom AND " + code + "rel.relationcode='" +
                  relation.getRelationcode() + "' ");

      if (addLanguageJoin) {
        addLeftJoin("tdtaElementLng AS " + code + "ele ON " + code + "rel.elementTo=" + code + "ele.idElement AND lower(" + code + "ele.lang)=lower(el.lang)");
      }
      addLeftJoin("tdtaElement AS " + code + "e ON " + code + "rel.elementTo=" + code + "e.idElement ");

    } else {
      addLeftJoin("tdtaRelation AS " + code + "rel ON e.idElement=" + code + "rel.elementTo AND " + code + "rel.relationcode='" + relation.getRelationcode() + "' ");

      if (addLanguageJoin) {
        addLeftJoin("tdtaElementLng AS " + code + "ele ON " + code + "rel.elementFrom=" + code + "ele.idElement AND lower(" + code + "ele.lang)=lower(el.lang)");
      }
      addLeftJoin("tdtaElement AS " + code + "e ON " + code + "rel.elementFrom=" + code + "e.idElement ");
    }
  }

  /**
   * The aggregate is recorded only when the select was newly added. For example,
   * ("count","e.idelement","n") adds "count(e.idelement) AS n" and keeps "count(e.idelement)" out
   * of GROUP BY.
   */
  public void addSelect(String function, String term, String alias) {
    if (addSelect((function + "(" + term + ")"), alias)) {
      aggregateSelects.add(function + "(" + term + ")");
    }
  }

  /**
   * Duplicates are detected on the full "term AS alias" text, so the same term under a different
   * alias is added again. Returns true only when something was added.
   */
  public boolean addSelect(String term, String alias) {

    String select = term + " AS " + alias;
    if (!selectClauses.contains(select)) {
      selectClauses.add(select);
      selectSources.add(term);
      return true;
    }
    return false;
  }

  /**
   * Add fields for ALL standard metafields, plus the fields of a @see CmsElement as defined in it's tablestructure.
   *
   * @param elementcode$
   * @see CmsElement
   */
  public void addSelectAllAttributes(String elementcode$) {
    // Meta fields come first; then each standard data attribute of the type's default element goes
    // through addSelectAttribute.
    CmsElement element = application.getDefaultElement(elementcode$);

    addSelectMeta();

    // Add the fields to the select clause
    for (CmsAttribute child : element.getDataAttributes()) {
      if (child.isStandardAttribute()) {
        addSelectAttribute(child);
      }
    }
  }

  /**
   * Virtual attributes are skipped, and a plain attribute that is not standard adds nothing.
   * Single relations select the target title and the stored id. Multi relations select title,
   * language and deleted flag, plus the target id through the relation table.
   */
  public void addSelectAttribute(CmsAttribute attribute) {

    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }

    if (attribute.isVirtual()) {
      return;
    }

    if (attribute.isOfType(CmsAttribute.KEY)) {
      addSelectKeyTerm(attribute);
    } else if (attribute.isOfType(CmsAttribute.UPLOAD)) {
      addSelectUploadItem(attribute);
    } else if (attribute.isOfType(CmsAttribute.RELATION)) {
      if (((RelationAttribute) attribute).isSingle()) {
        addSelectRelationSingleTerm(attribute);
        addSelectRelationSingleId(attribute);

      } else {
        addSelectRelationTerm(attribute);
        addSelectRelationId(attribute);
      }
    } else {
      if (attribute.isStandardAttribute()) {
        addElementTableJoin(attribute.getParent(), attribute.isMultilingual());
        // For example, a multilingual field "teaser" with alias "newsteaser" yields "elel.teaser
        // AS newsteaser".
        addSelect((attribute.isMultilingual()
                   ? "elel."
                   : "ele.") + attribute.getField(), getAlias(attribute));
      }
    }
  }

  public void addSelectElementtype(String alias) {
    addSelect("e.elementtype", alias);
  }

  /**
   * Selects the raw key id stored in the parent table, as "id" plus alias, without joining the key
   * table.
   */
  public void addSelectKeyId(CmsAttribute attribute) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.KEY)) {
      throw new IllegalArgumentException("Attribute is NULL or not a KEY attribute");
    }
    String alias = getAlias(attribute);
    String fieldname = attribute.getField();
    addElementTableJoin(attribute.getParent(), false);
    addSelect("ele." + fieldname, "id" + alias);
  }

  /**
   * The cast to KeyAttribute throws for other attribute types. With table code "color" and alias
   * "carcolor" this selects "carcolortbl.colorterm AS carcolor" and "carcolortbl.idcolor AS
   * idcarcolor", in the row's language.
   */
  public void addSelectKeyTerm(CmsAttribute attribute) {
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }
    String alias = getAlias(attribute);
    String keytablecode = ((KeyAttribute) attribute).getTableCode();

    // select keytable
    addKeyTableJoin(attribute);
    addSelect(alias + "tbl." + keytablecode + "term", alias);
    addSelect(alias + "tbl.id" + keytablecode, "id" + alias);
  }

  /**
   * Uses fixed meta_ aliases. The last editor's name comes from joining the language row of the
   * element stored in el.metatranslator, in the same language as the current row.
   */
  public void addSelectMeta() {
    addSelect("el.lang", "meta_lang");
    addSelectTitle("meta_title");
    addSelect("upper(el.title)", "meta_title_upper");
    addSelectSummary("meta_summary");
    addSelectElementtype("meta_elementtype");

    addSelect("e.metaowner", "meta_idgroup");
    addSelect("e.metacreator", "meta_iduser");
    addSelect("e.metamasterlang", "meta_masterlang");
    addSelect("el.metacreated", "meta_created");
    addSelect("el.metalastedit", "meta_lastedit");

    // lasteditby
    addSelect("el.metatranslator", "idmeta_lasteditby");
    addLeftJoin("tdtaElementLng AS meta_lasteditbyele ON (meta_lasteditbyele.idelement=el.metatranslator AND lower(meta_lasteditbyele.lang)=lower(el.lang))");
    addSelect("meta_lasteditbyele.title", "meta_lasteditby");
    addSelect("meta_lasteditbyele.lang", "meta_lasteditbylang");

    addSelect("e.idreadaccess", "idmeta_readaccess");
    addSelect("e.idwriteaccess", "idmeta_writeaccess");
    addSelectWorkflowstatus("idmeta_status");

    addSelect("e.deleted", "meta_trash");
  }

  /**
   * Joins a per-source-element count subquery grouped by the relation's own side. Because it is a
   * LEFT JOIN, elements without relations get a NULL count, not 0. The column is alias plus
   * "count".
   */
  public void addSelectRelationCount(CmsAttribute attribute) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }
    RelationAttribute relation = (RelationAttribute) attribute;
    if (relation.isSingle()) {
      throw new IllegalArgumentException("Attribute is a SINGLE RELATION attribute");
    }
    String countField = "";
    if (relation.getDirection() == RelationAttribute.FROM_TO) {
      addLeftJoin("(SELECT elementfrom AS id, count(elementto) AS count FROM tdtarelation WHERE relationcode='" +
                  relation.getRelationcode() + "' GROUP BY elementfrom) AS " + getAlias(attribute) + "counttbl ON " + getAlias(attribute) +
                  "counttbl.id=e.idelement");
      countField = getAlias(attribute) + "counttbl.count";
    } else {
      addLeftJoin("(SELECT elementto AS id, count(elementfrom) AS count FROM tdtarelation WHERE relationcode='" + relation.getRelationcode() +
                  "' GROUP BY elementto) AS " + getAlias(attribute) + "counttbl ON " + getAlias(attribute) + "counttbl.id=e.idelement");
      countField = getAlias(attribute) + "counttbl.count";
    }
    addSelect(countField, getAlias(attribute) + "count");
  }

  /**
   * Add a JOIN and select the ID of the relation target for a specific relation attribute
   *
   * @param attribute
   * @see CmsElement
   */
  public void addSelectRelationId(CmsAttribute attribute) {
    // Joins the relation table without the language row and selects elementTo for FROM_TO or
    // elementFrom otherwise, as "id" plus alias.
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }
    RelationAttribute relation = (RelationAttribute) attribute;
    if (relation.isSingle()) {
      throw new IllegalArgumentException("Attribute is a SINGLE relation attribute");
    }

    String code = getAlias(attribute);

    addRelationJoin(attribute, false);
    String term = "";
    if (relation.getDirection() == RelationAttribute.FROM_TO) {
      term = code + "rel.elementTo";
    } else {
      term = code + "rel.elementFrom";
    }
    addSelect(term, "id" + code);
  }

  /**
   * Single relations store the target id in the parent table field, so no relation table is needed
   * here.
   */
  public void addSelectRelationSingleId(CmsAttribute attribute) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }

    if (!((RelationAttribute) attribute).isSingle()) {
      throw new IllegalArgumentException("Attribute is not a SINGLE RELATION attribute");
    }
    String code = getAlias(attribute);
    String fieldname = attribute.getField();

    addElementTableJoin(attribute.getParent(), false);
    addSelect("ele." + fieldname, "id" + code); //*ELE*
  }

  /**
   * Selects the target's title as the alias and its language as alias plus "lang", through the
   * direct single-relation join.
   */
  public void addSelectRelationSingleTerm(CmsAttribute attribute) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }

    RelationAttribute relation = (RelationAttribute) attribute;
    if (!relation.isSingle()) {
      throw new IllegalArgumentException("Attribute is not a SINGLE RELATION attribute");
    }

    String code = getAlias(attribute);

    relation.getElementtype();

    addSingleRelationJoin(attribute);
    addSelect(code + "ele.title", code);
    addSelect(code + "ele.lang", code + "lang");
  }

  /**
   * Add fields for the relationTERM (title), relationLANGUAGE and deleted flag of the related elements for ONE relation attribute.
   * This function doesn't add fields for METAdata or TABLEdata, please use addSelectAllAttributes or addSelectMeta
   *
   * @param attribute
   * @see CmsElement
   */
  public void addSelectRelationTerm(CmsAttribute attribute) {
    // Registering the attribute lets fetchResult blank the term when the alias plus "del" column
    // is true.
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }

    String code = getAlias(attribute);

    addRelationJoin(attribute, true);
    addSelect(code + "ele.title", code);
    addSelect(code + "ele.lang", code + "lang");
    addSelect(code + "e.deleted", code + "del");

    selectRelationAttributes.add(attribute);
  }

  public void addSelectSummary(String summary$) {
    addSelect("el.summary", summary$);
  }

  public void addSelectTitle(String title$) {
    addSelect("el.title", title$);
  }

  /**
   * Joins the upload rows by element id and selects their id ("id" plus alias), path (alias plus
   * "path") and name (alias).
   */
  public void addSelectUploadItem(CmsAttribute attribute) {
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }
    String code = getAlias(attribute);
    attribute.getField();

    addLeftJoin("tdtafileupload AS " + code + "tbl ON (e.idelement=" + code + "tbl.idelement)"); //*TBL*

    addSelect(code + "tbl.idfileupload", "id" + code);
    addSelect(code + "tbl.path", code + "path");
    addSelect(code + "tbl.name", code);
  }

  public void addSelectWorkflowstatus(String alias) {
    addSelect("e.idworkflowstatus", alias);
  }

  /**
   * The permission clause of a newly created group is built for the alias "e".
   */
  public void addWhere(int pagetype, String where) {
    addWhere(pagetype, "e", where);
  }

  /**
   * A group created here is seeded with this user's permission clause for the given alias. A
   * condition whose text already exists in the group is not added again.
   */
  public void addWhere(int pagetype, String alias, String where) {
    // a new group starts with the permission clause
    if (whereGroups.get(pagetype) == null) {
      ArrayList<String> pagetypewheres = new ArrayList();
      pagetypewheres.add(CmsPermission.getWhereClause(user, alias));
      whereGroups.put(pagetype, pagetypewheres);
    }

    if (!whereGroups.get(pagetype).contains(where)) {
      whereGroups.get(pagetype).add(where);
    }
  }

  public void addWhere(String where) {
    // Conditions without a page type go to the default group 1.
    this.addWhere(1, where); //always add to first
  }

  /**
   * Any operator ending in "like", in any case, becomes "NOT LIKE" when it starts with "not",
   * otherwise "LIKE"; "ilike" thus becomes LIKE. A quoted value has its inner quotes doubled, e.g.
   * 'O'Brien' becomes 'O''Brien'. Unquoted values pass through unchanged. For LIKE, both the field
   * and the value are lowercased, so the match ignores case.
   */
  public void addWhere(String field, String operator, String value) {
    boolean LIKE = false;
    if (operator.toLowerCase().endsWith("like")) {
      LIKE = true;
      operator = operator.toLowerCase().startsWith("not") ? "NOT LIKE" : "LIKE";
    }

    // escape quotes inside a quoted value
    if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
      value = "'" + value.substring(1, value.length() - 1).replace("'", "''") + "'";
    }

    if (LIKE) {
      field = "lower(" + field + ")";
      value = value.toLowerCase();
    }

    addWhere(field + " " + operator + " " + value);
  }

  /**
   * The field is read from the parent table ("elel." if multilingual). A quoted attribute's value
   * is wrapped in quotes unless it already is, and every "*" becomes "%". For example, Vien*
   * becomes 'Vien%' before the three-argument addWhere escapes and lowercases it.
   */
  public void addWhereAttribute(CmsAttribute attribute, String operator, String value) {

    addElementTableJoin(attribute.getParent(), attribute.isMultilingual());

    String field = (attribute.isMultilingual()
                    ? "elel."
                    : "ele.") + attribute.getField();
    if (attribute.isSqlQuoted() && !(value.length() > 1 && value.startsWith("'") && value.endsWith("'"))) {
      value = "'" + value + "'";
    }

    value = value.replaceAll("\\*", "%");

    addWhere(field, operator, value);
  }

  /**
   * Add a criterium for a boolean field; false also matches NULL.
   *
   * @param field
   * @param value
   */
  public void addWhereBoolean(String field, boolean value) {
    // createSql wraps each condition in parentheses, so the OR in the false branch stays inside
    // this condition. A null field adds nothing.
    if (field != null) {
      addWhere((value
                ? field
                : "NOT " + field + " OR " + field + " IS NULL"));
    }
  }

  /**
   * Only this overload checks for null; the two-argument form lowercases value directly.
   */
  public void addWhereFreetext(String value) {
    if (value != null) {
      addWhereFreetext(value, null);
    }
  }

  /**
   * Title and summary are always searched, plus each comma-separated column expression in fields$.
   * The value is lowercased, quotes are doubled, and it is surrounded by % for a substring match.
   * For example, Tom's gives lower(el.title) LIKE '%tom''s%'.
   */
  public void addWhereFreetext(String value, String fields$) {
    StringBuilder builder = new StringBuilder();

    builder.append("lower(el.title) LIKE '%");
    builder.append(value.toLowerCase().replaceAll("'", "''"));
    builder.append("%'");

    builder.append(" OR lower(el.summary) LIKE '%");
    builder.append(value.toLowerCase().replaceAll("'", "''"));
    builder.append("%'");

    if (fields$ != null) {
      String[] fields = fields$.split(",");
      for (String field : fields) {
        builder.append(" OR lower(");
        builder.append(field);
        builder.append(") LIKE '%");
        builder.append(value.toLowerCase().replaceAll("'", "''"));
        builder.append("%'");
      }
    }

    addWhere(builder.toString());
  }

  /**
   * Compares the stored key id in the parent table. The operator and value are inserted as given,
   * with no quoting.
   */
  public void addWhereKeytableId(CmsAttribute attribute, String operator, String value) {
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }

    String field = attribute.getField();
    addElementTableJoin(attribute.getParent(), false);
    addWhere("ele." + field + " " + operator + " " + value);
  }

  /**
   * Add a criterium for the keytable term
   *
   * @param attribute
   * @param operator
   * @param value
   */
  public void addWhereKeytableTerm(CmsAttribute attribute, String operator, String value) {
    // The value is always quoted here, and the three-argument addWhere then doubles any inner
    // quotes. The comparison is against the key term in the row's language.
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }

    String alias = getAlias(attribute);

    addKeyTableJoin(attribute);
    value = "'" + value + "'";
    addWhere(alias + "tbl." + ((KeyAttribute) attribute).getTableCode() + "term", operator, value);
  }

  /**
   * Joins the element's key relation rows and compares the key id column named "id" plus the key
   * table code. Operator and value are inserted unchanged.
   */
  public void addWhereMultikeytableId(CmsAttribute attribute, String operator, String value) {
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is NULL");
    }

    if (!(attribute instanceof MultikeyAttribute)) {
      throw new IllegalArgumentException("Attribute is not of type Multikey");
    }

    addMultikeyJoin(attribute);

    attribute.getField();

    addWhere(getAlias(attribute) + "rel.id" + ((MultikeyAttribute) attribute).getKeytable().getCode() + " " + operator + " " + value);
  }

  public void addWhereRelationId(CmsAttribute attribute, String operator, String value) {
    addWhereRelationId(attribute, operator, value, false);
  }

  /**
   * Single: compares the parent field, and prependIsNull turns it into e.g. "(ele.author = 5 OR
   * ele.author IS NULL)". Multi: compares the relation's target column, elementTo for FROM_TO and
   * elementFrom otherwise, with the same optional IS NULL branch.
   */
  public void addWhereRelationId(CmsAttribute attribute, String operator, String value, boolean prependIsNull) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }
    String alias = getAlias(attribute);

    RelationAttribute relation = (RelationAttribute) attribute;
    if (relation.isSingle()) {
      String fieldname = attribute.getField();
      addElementTableJoin(attribute.getParent(), false);
      String where = "ele." + fieldname + " " + operator + " " + value; //*ELE* not multilingual
      if (prependIsNull) {
        where = "(" + where + " OR ele." + fieldname + " IS NULL)"; //*ELE* not multilingual
      }
      addWhere(where);
    } else {
      addRelationJoin(attribute, false);
      String direction = "rel.element" + (relation.getDirection() == RelationAttribute.FROM_TO
                                          ? "To"
                                          : "From");
      String where = alias + direction + " " + operator + " " + value;
      if (prependIsNull) {
        where = "(" + where + " OR " + alias + direction + " IS NULL)";
      }
      addWhere(where);
    }
  }

  /**
   * A single relation counts as empty when its id field is 0 or below, or NULL. For multi
   * relations, the LEFT JOIN leaves relationcode NULL only when no relation row with that code
   * matched.
   */
  public void addWhereRelationNone(CmsAttribute attribute) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }

    String alias = getAlias(attribute);

    RelationAttribute relation = (RelationAttribute) attribute;
    if (relation.isSingle()) {
      String fieldname = attribute.getField();
      addElementTableJoin(attribute.getParent(), false);
      addWhere("ele." + fieldname + "<=0 OR ele." + fieldname + " IS NULL"); //*ELE*
    } else {
      addRelationJoin(attribute, false);
      addWhere(alias + "rel.relationcode IS NULL");
    }

  }

  /**
   * Single relations reach the target title directly; multi relations go through the relation
   * table with its language join. Both compare alias plus "ele.title".
   */
  public void addWhereRelationTerm(CmsAttribute attribute, String operator, String value) {
    if (attribute == null || !attribute.isOfType(CmsAttribute.RELATION)) {
      throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
    }
    String alias = getAlias(attribute);

    if (((RelationAttribute) attribute).isSingle()) {
      addSingleRelationJoin(attribute); //*ELE*
    } else {
      addRelationJoin(attribute, true);
    }
    value = "'" + value + "'";
    addWhere(alias + "ele.title", operator, value);
  }

  /*
   * This subfunction joins a keytable ONCE
   */
  protected void addKeyTableJoin(CmsAttribute attribute) {
    // Joins the parent table, then the key table's language row aliased alias plus "tbl", matched
    // on the stored key id and the current row's language.
    if (attribute == null || !attribute.isOfType(CmsAttribute.KEY)) {
      throw new IllegalArgumentException("Attribute is NULL or not a KEY attribute");
    }

    String keytablecode = ((KeyAttribute) attribute).getTableCode();
    String fieldname = attribute.getField();
    String alias = getAlias(attribute);

    addElementTableJoin(attribute.getParent(), false);
    addLeftJoin("tkey" + keytablecode + "lng AS " + alias + "tbl ON " + alias + "tbl.id" + keytablecode + "=ele." + fieldname +
                " AND lower(" + alias + "tbl.lang)=lower(el.lang)"); //*TBL*
  }

  protected boolean hasAggregates() {
    return !aggregateSelects.isEmpty();
  }

  /*
   * This subfunction joins a multikeytable ONCE
   */
  protected void addMultikeyJoin(CmsAttribute attribute) {
    // Joins the key relation rows of the element as alias plus "rel", matched on ele.idelement.
    if (attribute == null || !attribute.isOfType(CmsAttribute.MULTIKEY)) {
      throw new IllegalArgumentException("Attribute is NULL or not a MULTIKEY attribute");
    }

    String keytablecode = ((MultikeyAttribute) attribute).getKeytable().getCode();
    String alias = getAlias(attribute);

    addElementTableJoin(attribute.getParent(), false);
    addLeftJoin("tkey" + keytablecode + "rel AS " + alias + "rel ON " + alias + "rel.idelement=ele.idelement");
  }

  /**
   * Clear this class (reset sql, fields, joins and filter)
   */
  @Override
  public void clear() {
    // The base el INNER JOIN is re-added right after the joins are cleared, so that later joins
    // can refer to el. whereGroups is then recreated as group 1, holding the permission clause.
    super.clear();
    selectClauses.clear();
    aggregateSelects.clear();
    selectSources.clear();
    joins.clear();
    whereGroups.clear();
    sql = null;

    addInnerJoin("tdtaElementLng AS el ON e.idelement = el.idelement"); //*ELE*

    this.addWhere(CmsPermission.getWhereClause(user, "e"));

  }

  /**
   * Only the criteria are reset. Selects, joins, limit and sort stay.
   */
  public void clearWhere() {
    whereGroups.clear();
    sql = null;

    this.addWhere(CmsPermission.getWhereClause(user, "e"));

  }

  /**
   * Create and return the SQL to be executed in fetchResult()
   *
   * @param sort$
   * @return the SQL string
   */
  public String createSql(String sort$) {
    // Add a filter for selecting the trash/not-trash/nothing
    if (doSearchTrashOnly()) {
      // These filters go to every existing group and remain in whereGroups after this call. Since
      // each group skips duplicate text, building the SQL again does not stack them.
      String where = "e.deleted = 't'";
      addWhereToAllGroups(where);
    } else if (doSearchNoTrashOnly()) {
      String where = "NOT e.deleted";
      addWhereToAllGroups(where);
    }

    // Limit to the given language
    if (getApplication().isMultilingual() && getLang() != null) {
      String where = "lower(el.lang) = '" + getLang().toLowerCase().replace("'", "''") + "'";
      addWhereToAllGroups(where);
    }

    // Limit to the given elementtypes
    if (elementTypes != null) {
      // A comma list becomes an IN list, added to group 1 only; for example, "news,event" gives
      // e.elementtype IN ('news','event').
      String where = "e.elementtype IN ('" + elementTypes.replace("'", "''").replace(",", "','") + "')";
      addWhere(where);
    }

    // Build the SELECT clause
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT DISTINCT");

    boolean firstSelect = true;
    // With aggregates, meta_id and meta_uuid are left out, so GROUP BY does not need to cover
    // them.
    if (!hasAggregates()) {
      sql.append("\n  e.idelement AS meta_id");
      sql.append("\n ,e.uuid AS meta_uuid");
      firstSelect = false;
    }
    for (String clause : selectClauses) {
      sql.append("\n  ");
      sql.append(firstSelect
                 ? ""
                 : ",");
      sql.append(clause);
      firstSelect = false;
    }

    // Build the FROM clause
    sql.append("\nFROM tdtaElement AS e");
    for (String join : joins) {
      sql.append("\n  ");
      sql.append(join);
    }

    // Build the WHERE clause
    sql.append("\nWHERE ");
    boolean firstpagetype = true;
    // Groups are ORed in HashMap iteration order. Inside a group, the non-empty conditions are
    // ANDed, each in parentheses. A group with no non-empty condition renders "true". For example,
    // group 1 holding p and a gives " ( (p) AND (a) ) ".
    for (int pagetype : whereGroups.keySet()) {

      sql.append((firstpagetype
                  ? ""
                  : " OR "));
      sql.append(" (");

      boolean first = true;
      for (String where : whereGroups.get(pagetype)) {
        if (!"".equals(where)) {
          sql.append("\n  ");
          sql.append(first
                     ? ""
                     : " AND ");
          sql.append("(");
          sql.append(where);
          sql.append(")");
          first = false;
        }
      }

      sql.append(first
                 ? "true"
                 : "");
      sql.append("\n ) ");
      firstpagetype = false;
    }

    // Build the GROUP BY clause
    if (hasAggregates()) {
      // Lists every selected source term that is not an aggregate, in the order the terms were
      // added.
      sql.append("\nGROUP BY ");

      firstSelect = true;
      for (String select : selectSources) {
        if (!aggregateSelects.contains(select)) {
          sql.append((firstSelect
                      ? ""
                      : ","));
          sql.append(select);
          firstSelect = false;
        }
      }
    }

    // Add the ORDER part
    if (sort$ != null && !"".equals(sort$)) {
      // The sort text is appended unchanged, so it may use any selected alias.
      sql.append("\n ORDER BY ");
      sql.append(sort$);
    }

    // Add the LIMIT part
    sql.append("\n").append(limit);

    return sql.toString();
  }

  /**
   * Adds the condition only to groups that already exist; since each group is present, addWhere
   * only appends to its list and creates no new map entry during the loop.
   */
  private void addWhereToAllGroups(String where) {
    for (int pagetype : whereGroups.keySet()) {
      addWhere(pagetype, where);
    }
  }

  /**
   * For example, parent code "news" with attribute "author" gives "newsauthor", or plain "author"
   * when the flag is off. Every join and column alias derived for the attribute is built from this
   * value.
   */
  public String getAlias(CmsAttribute attribute) {
    if (useElementcodeInAlias) {
      return attribute.getParent().getElementcode() + attribute.getCode();
    } else {
      return attribute.getCode();
    }
  }

  public SearchForm getSearchform() {
    return searchform;
  }

  /**
   * Finds the last clause starting with the term plus a space, ignoring case. It removes that
   * clause only if the bare term is in selectSources exactly as given (case-sensitive). Related
   * joins remain.
   */
  public void removeSelect(String term) {
    String found = null;
    for (String select : selectClauses) {
      if (select.toLowerCase().startsWith(term.toLowerCase() + " ")) {
        found = select;
      }
    }
    if (found != null && selectSources.contains(term)) {
      selectClauses.remove(found);
      selectSources.remove(term);
    }
  }

  public void setLimit(String limit) {
    // Null means no limit. Otherwise the text follows "LIMIT " unchanged, e.g. "10" gives "LIMIT
    // 10".
    this.limit = (limit == null
                  ? ""
                  : "LIMIT " + limit);
  }

  public void setSearchForm(SearchForm searchform) {
    this.searchform = searchform;
  }

  public void setSort(CmsAttribute attribute) {
    //adds attribute to select if necessary
    addSelectAttribute(attribute);
    //sorts by the alias of this attribute
    String alias = getAlias(attribute);
    // The alias selects the term column for key and relation attributes, so these sort by the
    // displayed term, not by the id.
    this.setSort(alias);
  }

  public void setSql(String sql) {
    this.sql = sql;
  }
}
