/*
 * Describes one column of a search result list: a template whose {field} placeholders are filled
 * from a DataRecord, plus optional button, link, checkbox, image, background color and summary
 * settings. A column is configured through a constructor and chained setters that return this. It
 * is then rendered per row by getContent, for the header by getHead and for a footer by
 * calculateSummaryOfField. The field string may hold several comma-separated names, and every
 * rendering method walks the same list from getFields. The owning AbstractWebSearch supplies
 * locale, resource texts, the resource URL and sort links at render time.
 */
package at.grid.cms.search;

import at.grid.cms.storage.DataRecord;

import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ListColumn {
  /**
   * A buttonType of 0 means no button, because hasButton tests for a value above zero;
   * BUTTON_ACTION matches no case in the getContent switch, so such a column keeps its prebuilt
   * template.
   */
  public static final int BUTTON_ADD = 1;
  public static final int BUTTON_EDIT = 2;
  public static final int BUTTON_ADD_OR_EDIT = 3;
  public static final int BUTTON_ACTION = 4;
  public String field = null;
  String template = null;
  String align = "LEFT";
  String checkboxName = null;
  /**
   * Maps a displayed field to the record field holding the id that its link loads; it stays null
   * until the first setLink call.
   */
  HashMap<String, String> links = null;
  boolean href = false;
  String sumField = null;
  String countField = null;
  String sumLabel = null;
  String countLabel = null;
  /**
   * Fields whose value is a comma-separated list of element ids; each id is rendered as a link
   * showing that element's title.
   */
  ArrayList<String> relationFields = new ArrayList<String>();
  ArrayList<String> noSortFields = new ArrayList<String>();
  /**
   * -1 means no image; 0 counts as an image without a width, since hasImage tests >= 0 and
   * hasImageWidth tests > 0.
   */
  int imageWidth = -1;
  /**
   * 0 means the java.sql.Types code is read from the record for each field; any other value
   * applies to all fields of the column.
   */
  int datatype = 0;
  String firstBackgroundColor = null;
  String secondBackgroundColor = null;
  boolean exportVisible = false;
  String header = null;
  int buttonType = 0;
  String elementType = null;
  String jsVar = null;
  String attributes = null;
  String linkField = null;
  NumberFormat numberFormat = null;
  String dateFormat = null;
  AbstractWebSearch search;
  /**
   * List Column
   *
   * @param field Database Field
   * @param template Template for text, {Fieldname} will be replaced
   * @param chekboxName name of the checkbox field
   */
  public ListColumn(String field, String template, String chekboxName, AbstractWebSearch search) {
    this.field = field;
    this.template = template;
    this.checkboxName = chekboxName;
    this.search = search;
  }
  public ListColumn(String field, String template, AbstractWebSearch search) {
    this.field = field;
    this.template = template;
    this.search = search;
  }
  /**
   * Column with image
   *
   * @param field Database Field
   * @param template Template for text, {Fieldname} will be replaced
   * @param imageWidth Width of Image, -1, if no image
   * @param exportVisible visible for export
   */
  public ListColumn(String field, String template, int imageWidth, AbstractWebSearch search, boolean exportVisible) {
    this.field = field;
    this.template = template;
    this.imageWidth = imageWidth;
    this.exportVisible = exportVisible;
    this.search = search;
  }

  /**
   * The field becomes "linkField,secondField", so getFields yields both placeholders; Types.OTHER
   * makes getContent read every field as a plain string.
   */
  public ListColumn(int buttonType, String linkField, String secondField, String elementType, String head, String jsVar, String attributes, AbstractWebSearch search) {
    this.buttonType = buttonType;
    this.template = head;
    this.linkField = linkField;
    this.field = linkField + "," + secondField;
    this.elementType = elementType;
    this.jsVar = jsVar;
    this.attributes = attributes;
    this.datatype = Types.OTHER;
    this.search = search;
  }

  /**
   * The template carries a {meta_id} placeholder that getContent fills per row; the empty header
   * makes getHead return a resource text instead of the template.
   */
  public static ListColumn createActionButton(String jsVar, String gridPluginOperation, String caption, AbstractWebSearch search) {
    ListColumn column = new ListColumn("meta_id", "", search);
    column.linkField = column.field;
    column.jsVar = jsVar;
    column.search = search;
    column.template = "<button style=\"float:right\" onclick=\"" + column.jsVar + ".buttonAction({meta_id},'" + gridPluginOperation + "')\">" + caption + "</button>";
    column.exportVisible = false;
    column.header = "";
    column.buttonType = BUTTON_ACTION;
    return column;
  }

  private boolean isNoSort(String field) {
    return noSortFields.contains(field);
  }

  /**
   * A sum takes precedence over a count; only the first field is summed, and null values are
   * skipped. For example, values 1.5, null and 2 give 3.5, printed as "Total 3.5" with label
   * "Total" and an English user locale. The sum uses the user's locale, while the count uses the
   * JVM default locale. The method returns "-" when neither a sum nor a count is set, or when a
   * sum is set but the column has no field.
   */
  public String calculateSummaryOfField(List<DataRecord> list) {
    if (sumField != null) {
      double sum = 0.0;
      String[] fields = getFields();
      if (fields.length > 0) {
        String field = fields[0];
        for (DataRecord record : list) {
          Float value = record.getFloat(field);
          if (value != null) {
            sum += value.floatValue();
          }
        }
        if ("".equals(sumLabel)) {
          return "" + NumberFormat.getNumberInstance(search.getUser().getCurrentLocale()).format(sum);
        } else {
          return sumLabel + " " + NumberFormat.getNumberInstance(search.getUser().getCurrentLocale()).format(sum);
        }
      }
    }
    if (countField != null) {
      if ("".equals(countLabel)) {
        return "" + NumberFormat.getNumberInstance().format(list.size());
      } else {
        return countLabel + " " + NumberFormat.getNumberInstance().format(list.size());
      }
    }
    return "-";
  }

  public String getAlign() {
    return align;
  }

  public String getAttributes() {
    return attributes;
  }

  /**
   * Even indexes get the first color and odd ones the second; a negative odd index such as -1
   * gives -1 % 2 == -1, so it also gets the second color.
   */
  public String getBackgroundColors(int rowIndex) {
    if (rowIndex % 2 == 0) {
      return firstBackgroundColor;
    } else {
      return secondBackgroundColor;
    }
  }

  public int getButtonType() {
    return buttonType;
  }

  public String getCheckboxName() {
    return checkboxName;
  }

  public String getContent(DataRecord record, boolean withLink) {
    return getContent(record, withLink, null);
  }

  /**
   * The column's own numberFormat overrides defaultNumberformat, and a null result leaves numbers
   * unformatted.
   */
  public String getContent(DataRecord record, boolean withLink, NumberFormat defaultNumberformat) {
    String content = template;
    NumberFormat nf = defaultNumberformat;
    if (numberFormat != null) {
      nf = numberFormat;
    }
    // A button replaces the template entirely before placeholders are filled, so the {linkField}
    // placeholder inside editImage is still substituted by the loop below.
    if (hasButton()) {
      String addImage = "<img style=\"float:right\" onclick=\"" + jsVar + ".create('" + getElementtype() + "','" + getAttributes() + "','" + jsVar + "')\" src=\"" + search.getApplication().getResourceUrl() + "buttons/ele_edit.gif\">";
      String editImage = "<img style=\"float:right\" onclick=\"" + jsVar + ".load({" + getLinkfield() + "},'edit')\" src=\"" + search.getApplication().getResourceUrl() + "buttons/ele_edit.gif\">";

      switch(getButtonType()) {
        case ListColumn.BUTTON_ADD:
          content = addImage;
          break;

        case ListColumn.BUTTON_EDIT:
          content = editImage;
          break;

        case ListColumn.BUTTON_ADD_OR_EDIT:
          if (record.isEmpty(getLinkfield())) {
            content = addImage;
          } else {
            content = editImage;
          }
          break;
      }
    }
    // Each field is formatted by type, HTML-escaped, then optionally wrapped in a load link or an
    // external link. Finally it either replaces its {field} placeholder or, for relation fields,
    // replaces the whole content.
    for (String field : getFields()) {
      int dataType;
      if (datatype == 0) {
        dataType = record.getDataType(field);
      } else {
        dataType = datatype;
      }
      String replaceText;
      // Without a dateFormat, DATE, TIME and TIMESTAMP use dd.MM.yyyy, HH:mm and dd.MM.yyyy HH:mm
      // in the JVM default time zone.
      if (dataType == Types.DATE) {
        replaceText = record.getDateAsString(field, TimeZone.getDefault(), dateFormat == null ? "dd.MM.yyyy" : dateFormat);
      } else if (dataType == Types.TIME) {
        replaceText = record.getDateAsString(field, TimeZone.getDefault(), dateFormat == null ? "HH:mm" : dateFormat);
      } else if (dataType == Types.TIMESTAMP) {
        replaceText = record.getDateAsString(field, TimeZone.getDefault(), dateFormat == null ? "dd.MM.yyyy HH:mm" : dateFormat);
      } else if (dataType == Types.BOOLEAN || dataType == Types.BIT) {
        if (record.getBoolean(field, false)) {
          replaceText = "X";
        } else {
          replaceText = "";
        }
      } else if (dataType == Types.INTEGER || dataType == Types.SMALLINT || dataType == Types.BIGINT) {
        record.getString(field, "");
        if (record.isEmpty(field)) {
          replaceText = "";
        } else if (nf == null || "meta_id".equals(field)) {
          replaceText = Long.toString(record.getInt(field));
        } else {
          replaceText = nf.format(record.getInt(field));
        }
      } else if (dataType == Types.FLOAT || dataType == Types.DOUBLE || dataType == Types.REAL || dataType == Types.DECIMAL || dataType == Types.NUMERIC) {
        record.getString(field, "");
        if (record.isEmpty(field)) {
          replaceText = "";
        } else if (nf == null) {
          replaceText = Float.toString(record.getFloat(field));
        } else {
          replaceText = nf.format(record.getFloat(field));
        }
      } else {
        replaceText = record.getString(field, "");
      }
      // Only the value text is escaped; the markup added after this point is not.
      replaceText = escapeHtml(replaceText);
      // An empty id in the link field replaces the cell with &nbsp;. An empty value with a valid
      // id gets the localized no-title text, so the link still has something to click.
      if (withLink && hasLink(field)) {
        String id = record.get(getLink(field));
        if (!"".equals(id)) {
          if (replaceText == null || "".equals(replaceText)) {
            replaceText = search.getApplication().getResourceText("core.message.no_title", search.getUser().getCurrentLocale());
          }
          replaceText = "<a onclick=\"gridelement.load(" + id + ",'view','gridelement')\">" + replaceText + "</a>";
        } else {
          replaceText = "&nbsp;";
        }
      }
      // The external link is added only when isSafeHref accepts the text.
      if (href && isSafeHref(replaceText)) {
        replaceText = "<a target=\"_new\" href=\"" + replaceText + "\">" + replaceText + "</a>";
      }
      // The whole content is overwritten, so a relation field should be the only placeholder in
      // its template. A value such as "12,34" becomes two title links; an item that is not a
      // number makes Long.parseLong throw NumberFormatException. An empty value yields empty
      // content.
      if (relationFields.contains(field)) {
        String[] items = replaceText.split(",");
        if (!items[0].equals("")) {
          content = "";
          for (String item : items) {
            content += "<a onclick=\"gridelement.load(" + item + ",'view','gridelement')\">" + escapeHtml(search.getApplication().getDatastorage().getElementTitle(Long.parseLong(item))) + "</a><br>";
          }
        } else {
          content = "";
        }
      } else {
        // String.replace substitutes every occurrence of the placeholder, not just the first.
        content = content.replace("{" + field + "}", replaceText);
      }
    }
    return content;
  }

  private static boolean isSafeHref(String url) {
    if (url == null) {
      return true;
    }
    StringBuilder sb = new StringBuilder(url.length());
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c > ' ') {
        sb.append(Character.toLowerCase(c));
      }
    }
    String s = sb.toString();
    int colon = s.indexOf(':');
    if (colon < 0) {
      return true;
    }
    String scheme = s.substring(0, colon);
    if (scheme.contains("/") || scheme.contains("?") || scheme.contains("#")) {
      return true;
    }
    return "http".equals(scheme) || "https".equals(scheme) || "mailto".equals(scheme) || "ftp".equals(scheme);
  }

  /**
   * Escapes the five characters & < > " ' so a value cannot open tags or leave an attribute; null
   * passes through as null.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public int getDatatype() {
    return datatype;
  }

  public String getElementtype() {
    return elementType;
  }

  /**
   * Names are not trimmed, so "a, b" yields "a" and " b"; a null field gives an empty array, and
   * every loop over it is skipped.
   */
  public String[] getFields() {
    if (field == null) {
      return new String[0];
    }
    return field.split(",");
  }

  public String getFirstBackgroundColor() {
    return firstBackgroundColor;
  }

  /**
   * When a header key is set, a single resource lookup replaces the whole template and nothing is
   * sorted. Otherwise each key is replaced by the text app.list.<search class>.<key>, linked to
   * its sort URL when sorting applies. When noSortIfPresent is true, sort is recomputed for each
   * key from noSortFields, replacing both the passed value and the image rule.
   */
  public String getHead(boolean sort, boolean noSortIfPresent) {
    if (header != null) {
      return search.getApplication().getResourceText("app.list." + search.getClass().getSimpleName() + "." + header, search.getUser().getCurrentLocale());
    }
    String content = template;
    // An image column ignores its template in the header and shows just the field's label,
    // unsorted.
    if (hasImage()) {
      content = "{" + field + "}";
      sort = false;
    }
    String[] fields = getFields();
    for (String key : fields) {
      String replaceText = search.getApplication().getResourceText("app.list." + search.getClass().getSimpleName() + "." + key, search.getUser().getCurrentLocale());
      if (noSortIfPresent) {
        sort = !isNoSort(key);
      }
      if (sort) {
        content = content.replace("{" + key + "}", "<a href=\"" + search.getSortLink(key) + "\">" + replaceText + "</a>");
      } else {
        content = content.replace("{" + key + "}", replaceText);
      }
    }
    return content;
  }

  public String getHeader() {
    return header;
  }

  /**
   * The value of the last field wins. An empty value or a column with no fields makes
   * Long.parseLong throw NumberFormatException.
   */
  public long getImageId(DataRecord record) {
    String id = null;
    String[] fields = getFields();
    for (String field : fields) {
      id = record.getString(field, "");
    }
    return Long.parseLong(id);
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public String getLink(String field) {
    if (links == null) {
      return null;
    } else {
      return links.get(field);
    }
  }

  public String getLinkfield() {
    return linkField;
  }

  public String getSecondBackgroundColor() {
    return secondBackgroundColor;
  }

  public boolean hasBackgroundColor() {
    return firstBackgroundColor != null;
  }

  public boolean hasButton() {
    return buttonType > 0;
  }

  public boolean hasCheckbox() {
    return checkboxName != null;
  }

  /**
   * Button columns always count as having content; otherwise one non-empty field, or any linked
   * field, is enough.
   */
  public boolean hasContent(DataRecord record) {
    if (hasButton()) {
      return true;
    }
    for (String field : getFields()) {
      if (!record.isEmpty(field) || hasLink(field)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasImage() {
    return imageWidth >= 0;
  }

  public boolean hasImageWidth() {
    return imageWidth > 0;
  }

  public boolean hasLink(String field) {
    return links != null && links.containsKey(field);
  }

  public ListColumn setAlign(String align) {
    this.align = align;
    return this;
  }

  /**
   * Passing one color sets both alternating row colors to it.
   */
  public ListColumn setBackgroundColor(String backgroundColor) {
    return setBackgroundColor(backgroundColor, backgroundColor);
  }

  public ListColumn setBackgroundColor(String firstBackgoundColor, String secondBackgroundcolor) {
    this.firstBackgroundColor = firstBackgoundColor;
    this.secondBackgroundColor = secondBackgroundcolor;
    return this;
  }

  public ListColumn setCheckbox(String name) {
    checkboxName = name;
    return this;
  }

  public ListColumn setCountField(String countField, String countLabel) {
    this.countField = countField;
    this.countLabel = countLabel;
    return this;
  }

  public ListColumn setDatatype(int type) {
    datatype = type;
    return this;
  }

  public void setDateFormat(String formatString) {
    this.dateFormat = formatString;
  }

  public ListColumn setHREF() {
    href = true;
    return this;
  }

  public ListColumn setHeader(String header) {
    this.header = header;
    return this;
  }

  /**
   * Repeated calls for the same field overwrite the earlier link field.
   */
  public ListColumn setLink(String field, String linkField) {
    if (links == null) {
      links = new HashMap<String, String>();
    }
    links.put(field, linkField);
    return this;
  }

  public ListColumn setNoSort(String field) {
    noSortFields.add(field);
    return this;
  }

  public ListColumn setNumberFormat(NumberFormat nf) {
    this.numberFormat = nf;
    return this;
  }

  public void setRelationField(String field) {
    relationFields.add(field);
  }

  public ListColumn setSumField(String sumField, String sumLabel) {
    this.sumField = sumField;
    this.sumLabel = sumLabel;
    return this;
  }

  public boolean visibleForExport() {
    return exportVisible;
  }
}
