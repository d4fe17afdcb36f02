/*
 * Holds a report table layout as a list of LayoutRow objects plus a parallel list of column
 * widths, and converts it to and from a JDOM "layout" element. Rows and columns are kept in step
 * by addColumn, which appends one cell to every existing row. A layout also records how many
 * leading rows are headers and an optional group attribute with a 1-based row range. Header and
 * group rows are kept out of getDataRows. The copy constructor and fromXML both rebuild all rows
 * from XML.
 */
package at.grid.themis.ontology.export;

import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;
import org.openide.util.Exceptions;

public class ReportTableLayout {
	/**
	 * Number of leading rows returned by getHeaderRows and skipped by getDataRows.
	 */
	private int headerRows;
	/**
	 * Group row range is 1-based and inclusive; both ends are -1 when no group is set.
	 */
	private int groupRowFrom;
	private int groupRowTo;
	private AttributeSqlPair groupAttribute;
	private boolean groupNewPage;
	String name = null;
	ArrayList<LayoutRow> rows = new ArrayList<LayoutRow>();
	/**
	 * Column widths by index; its size is the column count.
	 */
	ArrayList<Integer> cols = new ArrayList();

	/**
	 * Starts with one row and one column of width 1, the same state clear() restores.
	 */
	public ReportTableLayout() {
		addRow();
		addColumn(1);
	}

	/**
	 * Copies by writing the input to XML and reading it back, so the copy gets its own rows and
	 * cells.
	 */
	public ReportTableLayout(ReportTableLayout input) {
		fromXML(input.toXML());
	}

	/**
	 * Appends the width, then adds one cell to each existing row and returns those new cells; with
	 * no rows the returned list is empty.
	 */
	public ArrayList<LayoutCell> addColumn(int width) {
		cols.add(width);
		ArrayList<LayoutCell> ret = new ArrayList<LayoutCell>();
		Iterator it = rows.iterator();
		while (it.hasNext()) {
			LayoutRow row = (LayoutRow) it.next();
			ret.add(row.addCell());
		}
		return ret;
	}

	public ArrayList<LayoutCell> addRow() {
		LayoutRow row = new LayoutRow(this);

		rows.add(row);
		return row.getCells();
	}

	public void clear() {
		rows.clear();
		cols.clear();
		addRow();
		addColumn(1);
	}

	/**
	 * Unknown rows give an empty list. If the removal empties the table, a fresh row is added so
	 * at least one row remains.
	 */
	public ArrayList<LayoutCell> delRow(LayoutRow row) {
		if (rows.contains(row)) {
			rows.remove(row);
			if (rows.isEmpty()) {
				addRow();
			}
			return row.getCells();
		} else {
			return new ArrayList<LayoutCell>();
		}
	}

	public void fromXML(Element layout) {
		// clear all rows and cols
		rows.clear();
		cols.clear();
		try {
			setName(layout.getAttributeValue("name"));
			setHeaderRowCount(Util.parseInt(layout.getAttributeValue("headerrows", "0"), 0));
			// Without a group code the group is set to the "-" pair and the rows to -1..-1, so the
			// layout has no grouping.
			if (layout.getAttributeValue("groupcode") != null) {
				groupAttribute = new AttributeSqlPair(AttributeSqlPair.Reference.getReference(layout.getAttributeValue(
								"groupreference", "G")), layout.getAttributeValue("grouplabel",
								""), layout.getAttributeValue("groupcode"));
				setGroupRows(layout.getAttributeValue("grouprows"));
				setGroupPagebreak("yes".equalsIgnoreCase(layout.getAttributeValue("grouppagebreak")));
			} else {
				groupAttribute = new AttributeSqlPair("-", null);
				setGroupRows("");
				setGroupPagebreak(false);
			}
			// add columns
			{
				Element cols = layout.getChild("columns");
				Iterator it = cols.getChildren("col").iterator();
				while (it.hasNext()) {
					Element colXML = (Element) it.next();
					int width = Util.parseInt(colXML.getAttributeValue("width"), 1);
					addColumn(width);
				}
			}
			// add rows
			{
				Element rowsXML = layout.getChild("rows");
				Iterator it = rowsXML.getChildren("row").iterator();
				while (it.hasNext()) {
					Element rowXML = (Element) it.next();
					LayoutCell cell;
					LayoutRow newRow = new LayoutRow(this);
					Iterator it2 = rowXML.getChildren("cell").iterator();
					int col = 0;
					while (it2.hasNext()) {
						Element cellXML = (Element) it2.next();
						cell = newRow.getCellByIndex(col);
						String align = cellXML.getAttributeValue("align");
						// A missing align means left. "default" also maps to left, and any other
						// unknown value leaves the cell's alignment unchanged.
						if (align == null) {
							align = "left";
						}
						switch (align.toLowerCase()) {
						case "default":
						case "left":
							cell.setAlign(LayoutCell.Align.LEFT);
							break;
						case "center":
							cell.setAlign(LayoutCell.Align.CENTER);
							break;
						case "right":
							cell.setAlign(LayoutCell.Align.RIGHT);
							break;
						default:
							break;
						}
						int span = Util.parseInt(cellXML.getAttributeValue("span"), 1);
						cell.setSpan(span, true);
						cell.setBorder(Util.parseInt(cellXML.getAttributeValue("border"), 1));
						cell.setBackground(cellXML.getAttributeValue("background"));
						cell.setContent(cellXML.getText());
						
						col++;
					}
					rows.add(newRow);
				}
			}
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}
	}

	public LayoutCell getCell(int row, int col) {
		LayoutRow r = getRow(row);
		if (r == null) {
			return null;
		} else {
			return r.getCell(col);
		}
	}

	/**
	 * Returns -1 for an index outside the column list.
	 */
	public int getCol(int col) {
		if (col < 0 || col >= cols.size()) {
			return -1;
		} else {
			return cols.get(col).intValue();
		}
	}

	/**
	 * Returns the live list, so changes through it affect this layout.
	 */
	public ArrayList<Integer> getCols() {
		return cols;
	}

	/**
	 * Example: with 7 rows, headerRows 2 and from..to 4..5, indices 0 and 1 and 3 and 4 are
	 * skipped, leaving 2, 5 and 6. With no group (-1..-1) no index matches -2, so only header rows
	 * are skipped.
	 */
	public ArrayList<LayoutRow> getDataRows(int from, int to) {
		ArrayList<LayoutRow> ret = new ArrayList<LayoutRow>();
		// skips the header rows and the rows from..to (1-based)
		for (int row = 0; row < rows.size(); row++) {
			if ((row < headerRows)
					|| ((row >= from - 1) && (row <= to - 1))) {
				continue;
			}
			ret.add(rows.get(row));
		}
		return ret;
	}

	public AttributeSqlPair getGroupAttribute() {
		return groupAttribute;
	}

	public boolean getGroupPagebreak() {
		return groupNewPage;
	}

	public int getGroupRowFrom() {
		return groupRowFrom;
	}

	public int getGroupRowTo() {
		return groupRowTo;
	}

	/**
	 * Gives "" when unset, "3" for 3..3 and "3-5" for 3..5, the forms setGroupRows(String) reads
	 * back.
	 */
	public String getGroupRowsAsString() {
		if (groupRowFrom < 0) {
			return "";
		} else if (groupRowFrom == groupRowTo) {
			return Integer.toString(groupRowFrom);
		} else {
			return Integer.toString(groupRowFrom) + '-' + Integer.toString(groupRowTo);
		}
	}

	public int getHeaderRowCount() {
		return headerRows;
	}

	public ArrayList<LayoutRow> getHeaderRows() {
		ArrayList<LayoutRow> ret = new ArrayList<LayoutRow>();
		for (int row = 0; row < rows.size(); row++) {
			if (row < headerRows) {
				ret.add(rows.get(row));
			}
		}
		return ret;
	}

	public String getName() {
		return name;
	}

	public int getNumberOfCols() {
		return cols.size();
	}

	public int getNumberOfRows() {
		return rows.size();
	}

	public LayoutRow getRow(int row) {
		if (row < 0 || row >= rows.size()) {
			return null;
		} else {
			return rows.get(row);
		}
	}

	public ArrayList<LayoutRow> getRows() {
		return rows;
	}

	public boolean hasName() {
		return name != null;
	}

	/**
	 * For each row, looks at cells up to the removed column. A span-1 cell at that column is
	 * removed and returned, and a wider one loses one span. An earlier cell that reaches it is
	 * also narrowed: a span-3 cell at 1 covers 1..3, and since 3-1+1 >= 2 it becomes span 2 when
	 * column 2 goes.
	 */
	public ArrayList<LayoutCell> removeColumn(int col) {
		ArrayList<LayoutCell> ret = new ArrayList<LayoutCell>();
		Iterator it = getRows().iterator();
		while (it.hasNext()) {
			LayoutRow row = (LayoutRow) it.next();
			for (int i = 0; i <= col; i++) {
				LayoutCell cell = row.getCell(i);
				if (cell != null) {
					if (i == col) {
						if (cell.getSpan() == 1) {
							row.cells.remove(cell);
							ret.add(cell);
							break;
						}
						cell.setSpan(cell.getSpan() - 1);
						break;
					}
					if (cell.getSpan() - 1 + i >= col) {
						cell.span -= 1;
						break;
					}
				}
			}
		}
		// col is an int, so this removes by index, not by value.
		cols.remove(col);
		return ret;
	}

	/**
	 * Out-of-range indexes give an empty list. Unlike delRow, this can leave the table with no
	 * rows.
	 */
	public ArrayList<LayoutCell> removeRow(int row) {
		if ((row < 0) || (row >= rows.size())) {
			return new ArrayList<LayoutCell>();
		}
		LayoutRow r = rows.remove(row);
		return r.getCells();
	}

	public void setColWidth(int col, int width) {
		if ((col < 0) || (col >= cols.size())) {
			return;
		}
		// Removing and reinserting at the same index replaces the width.
		cols.remove(col);
		cols.add(col, width);
	}

	public void setGroupAttribute(AttributeSqlPair att) {
		groupAttribute = att;
	}

	public void setGroupPagebreak(boolean value) {
		groupNewPage = value;
	}

	public void setGroupRows(int from, int to) {
		groupRowFrom = from;
		groupRowTo = to;
	}

	/**
	 * "3-5" gives 3..5 and "3" gives 3..3. Tokens are parsed with -1 as the fallback, and null or
	 * empty clears the range to -1..-1.
	 */
	public void setGroupRows(String s) {
		if ((s == null) || ("".equals(s))) {
			setGroupRows(-1, -1);
		} else {
			String[] tokens = s.split("-");
			int from = Util.parseInt(tokens[0], -1);
			if (tokens.length > 1) {
				int to = Util.parseInt(tokens[1], -1);
				setGroupRows(from, to);
			} else {
				setGroupRows(from, from);
			}
		}
	}

	public void setHeaderRowCount(int headerRows) {
		this.headerRows = headerRows;
	}

	public void setName(String n) {
		name = n;
	}

	@Override
	public String toString() {
		// Returns null for an unnamed layout.
		return getName();
	}

	public Element toXML() {
		Element layout = new Element("layout")
                        .setAttribute("version", "0")
                        .setAttribute("headerrows", Integer.toString(headerRows));
		if (hasName()) {
			layout.setAttribute("name", this.getName());
		}
		// Group attributes are written only for a real group. grouprows is always "from-to", even
		// when both ends are equal.
		if ((this.groupAttribute != null) && (!this.groupAttribute.isNone())) {
			layout.setAttribute("grouprows", Integer
					.toString(groupRowFrom) + '-' + Integer.toString(groupRowTo))
					.setAttribute("grouplabel", this.groupAttribute.getLabel())
					.setAttribute("groupcode", this.groupAttribute.getCode())
					.setAttribute("grouppagebreak", (this.groupNewPage) ? "yes" : "no")
					.setAttribute("groupreference", this.groupAttribute.getReference().toString());
		}

		Element col = null;
		Element row = null;
		Element cell = null;

		layout.addContent(col = new Element("columns"));
		Iterator itCol = getCols().iterator();
		while (itCol.hasNext()) {
			int width = ((Integer) itCol.next()).intValue();
			col.addContent(new Element("col").setAttribute("width", Integer.toString(width)));
		}

		layout.addContent(row = new Element("rows"));
		Iterator itRow = getRows().iterator();
		while (itRow.hasNext()) {
			LayoutRow tmpRow = (LayoutRow) itRow.next();
			Element rowElement = new Element("row");
			row.addContent(rowElement);
			Iterator itCell = tmpRow.getCells().iterator();
			while (itCell.hasNext()) {
				LayoutCell tmpCell = (LayoutCell) itCell.next();
				
				String align;
				switch (tmpCell.getAlign()){
					// Any alignment other than CENTER or RIGHT is written as "left".
					default :
					case LEFT :
						align = "left";
						break;
					case CENTER :
						align = "center";
						break;
					case RIGHT :
						align = "right";
						break;
				}
				
				rowElement.addContent(cell = new Element("cell")
                                        .setAttribute("border", Integer.toString(tmpCell.getBorder()))
						.setAttribute("align", align)
						.setAttribute("background", tmpCell.getBackgroundAsString())
						.setAttribute("span", Integer.toString(tmpCell.getSpan()))
						.setText(tmpCell.content));
			}
		}
		return layout;
	}
}
