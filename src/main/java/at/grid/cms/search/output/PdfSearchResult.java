/*
 * Renders a loaded web search as a landscape A4 PDF with iText. The page holds a bold title line,
 * then a borderless info table with the user and current time plus optional search criteria and
 * sort text. Below that comes one table of the exportable columns, with a repeated header row, one
 * row per record and an optional sum row. createPdf counts the exportable columns and seeds
 * columnWidth with 20 for each before createTable runs, because the width checks read that map and
 * createTable turns the largest measured size of each column into its relative width. The finished
 * document lives in baos, which getByteArrayOfPdf returns and writeToFile copies to a file.
 */
package at.grid.cms.search.output;

import at.grid.cms.content.UploadItem;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.cms.search.ListColumn;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfSearchResult {

    /**
     * Holds the bytes of the last rendered document; createPdf replaces it on each call so a
     * second call does not append to the first.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    AbstractWebSearch search = null;
    /**
     * Largest measured size per column field, counted in characters for text and header cells and
     * as image width for pictures; it only grows and drives the relative column widths.
     */
    HashMap<String, Integer> columnWidth = new HashMap();

    int fontFamily = Font.HELVETICA;
    /**
     * Bold 8 pt for header cells; font2 is used for body and info text, font3 for the sum row,
     * font4 for the title and font5 for blank-line paragraphs.
     */
    Font font = new Font(fontFamily, 8, Font.BOLD);
    Font font2 = new Font(fontFamily, 6, Font.NORMAL);
    Font font3 = new Font(fontFamily, 6, Font.BOLD);
    Font font4 = new Font(fontFamily, 8, Font.BOLD);
    Font font5 = new Font(fontFamily, 7, Font.NORMAL);
    Paragraph br = new Paragraph("\n", font5);

    public PdfSearchResult(AbstractWebSearch search) {
        this.search = search;
    }

    /**
     * Raises the stored size for field to the given value if it is larger. The field must already
     * be in columnWidth, since a missing entry unboxes null.
     */
    private void checkWidthOfColumn(String field, int spaltenbreite) {
        if (columnWidth.get(field) < spaltenbreite) {
            columnWidth.put(field, spaltenbreite);
        }
    }

    /**
     * Measures text by its longest line, so "Name\nLonger" counts as 6, not 11, then raises the
     * stored size the same way.
     */
    private void checkWidthOfColumn(String field, String spaltenbreite) {
        int max = 0;
        if (spaltenbreite.contains("\n")) {
            String[] parts = spaltenbreite.split("\n");
            for (String part : parts) {
                if (max < part.length()) {
                    max = part.length();
                }
            }
        } else {
            max = spaltenbreite.length();
        }
        if (columnWidth.get(field) < max) {
            columnWidth.put(field, max);
        }
    }

    /**
     * Builds the result table in three passes over search.getColumns() with the same isExportable
     * filter, so each row has its cells in the same order; numColumns must equal that filtered
     * count or the rows and the width array will not line up.
     */
    private PdfPTable createTable(int numColumns) {
        PdfPTable table = new PdfPTable(numColumns);
        // The first row is the header, which iText repeats at the top of each page the table
        // spans.
        table.setHeaderRows(1);
        table.setWidthPercentage(100f);

        for (ListColumn listColumn : search.getColumns()) {
            if (this.isExportable(listColumn)) {
                PdfPCell cell = new PdfPCell();
                cell.setGrayFill(0.9f);
                checkWidthOfColumn(listColumn.field, listColumn.getHead(false, false));
                cell.setPhrase(new Phrase(listColumn.getHead(false, false), font));
                setAlignment(listColumn, cell);
                table.addCell(cell);
            }
        }
        
        // Ends the header row before any record cells are added.
        table.completeRow();
        
        for (DataRecord record : search.getResult()) {
            for (ListColumn listColumn : search.getColumns()) {
                if (this.isExportable(listColumn)) {
                    // Image columns load the uploaded file by the record's image id; when an image
                    // width is set, the picture is scaled to that width before it is placed.
                    if (listColumn.hasImage()) {
                        UploadItem upload = new UploadItem(search.getApplication(), listColumn.getImageId(record), search.getUser());
                        Image image = null;
                        try {
                            if (listColumn.hasImageWidth()) {
                                image = Image.getInstance(upload.getAbsolutePath());
                                image.scaleAbsoluteWidth(listColumn.getImageWidth());
                            } else {
                                image = Image.getInstance(upload.getAbsolutePath());
                            }
                        } catch (IOException ex) {
                            // A read failure is logged and image stays null.
                            Logger.getLogger(PdfSearchResult.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        PdfPCell cell = new PdfPCell();
                        // an image that could not be loaded leaves an empty cell
                        if (image != null) {
                            // The image width is compared against the same map as the character
                            // counts.
                            checkWidthOfColumn(listColumn.field, (int) image.getWidth());
                            cell.setImage(image);
                        }
                        table.addCell(cell);
                        continue;
                    } else {
                        PdfPCell cell = new PdfPCell();
                        String contend = listColumn.getContent(record, false);
                        // content parsen wegen links zum verlinken, in html werden br-tags ersetzt, in xls nicht, da muss 
                        // ichs so hernehmen
                        if (contend.contains("onclick=\"gridelement.")) {
                            // Each <br>-separated piece keeps only the text between its first '>'
                            // and the next '<'; for <a onclick="gridelement.x">Foo</a> that is
                            // Foo, and pieces with no text after a '>' are dropped. Each kept
                            // piece ends in a newline.
                            String[] lines = contend.split("<br>");
                            contend = "";
                            for (String line : lines) {
                                if (line.split(">").length > 1) {
                                    line = line.split(">")[1].split("<")[0];
                                    line += "\n";
                                    contend += line;
                                }
                            }
                        }
                        // Width is counted on the whole string, newlines included, unlike the
                        // header measure.
                        checkWidthOfColumn(listColumn.field, contend.length());
                        cell.setPhrase(new Phrase(contend, font2));
                        setAlignment(listColumn, cell);
                        table.addCell(cell);
                    }
                }
            }
            // Pads any short row with empty cells so the next record starts on a new row.
            table.completeRow();
        }

        // Sum cells use the same column filter, with each column's summary computed over the whole
        // result.
        if (search.hasSumFields()) {
            for (ListColumn listColumn : search.getColumns()) {
                if (this.isExportable(listColumn)) {
                    PdfPCell cell = new PdfPCell();
                    checkWidthOfColumn(listColumn.field, listColumn.calculateSummaryOfField(search.getResult()));
                    cell.setPhrase(new Phrase(listColumn.calculateSummaryOfField(search.getResult()), font3));
                    setAlignment(listColumn, cell);
                    table.addCell(cell);
                }
            }
        }
        
        table.completeRow();
        
        // Spaltenbreite einer Tabelle ist nur relativ! wichtig sind amnteile und nicht breiten
        float Spaltenanteile[] = new float[numColumns];
        int moeglicheSpalte = 0;
        for (ListColumn listColumn : search.getColumns()) {
            if (this.isExportable(listColumn)) {
                // Sizes above 11 become ln(size²), so 20 gives about 5.99 and 100 about 9.21,
                // which keeps very wide columns from crowding out narrow ones; smaller sizes use
                // integer size / 10.
                if (columnWidth.get(listColumn.field) > 11) {
                    Spaltenanteile[moeglicheSpalte] = (float) Math.log(columnWidth.get(listColumn.field) * columnWidth.get(listColumn.field));
                } else {
                    Spaltenanteile[moeglicheSpalte] = columnWidth.get(listColumn.field) / 10;
                }
                // The index advances only for exportable columns, matching the cell order of each
                // row.
                moeglicheSpalte++;
            }
        }
        
        // setWidths takes these values as proportions of the 100 percent table width; the array
        // length must equal the table's column count.
        table.setWidths(Spaltenanteile);
        
        return table;
    }

    private void setAlignment(ListColumn listColumn, PdfPCell cell) {
        // "center" and "right" match ignoring case; any other value, including null, aligns left.
        cell.setHorizontalAlignment("center".equalsIgnoreCase(listColumn.getAlign()) ? Element.ALIGN_CENTER : "right".equalsIgnoreCase(listColumn.getAlign()) ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
    }

    /**
     * Checkbox columns are never exported, image columns only when visibleForExport, and all other
     * columns always.
     */
    protected boolean isExportable(ListColumn listColumn) {
        if (listColumn.hasCheckbox()) {
            return false;
        } else if (listColumn.hasImage() && !listColumn.visibleForExport()) {
            return false;
        }

        return true;
    }

    /**
     * Builds the whole document into a fresh baos; the bytes are complete only after
     * document.close().
     */
    public void createPdf(AbstractWebSearch search, String name, String date) {
        Document document = new Document(PageSize.A4.rotate());
        baos = new ByteArrayOutputStream();
        // Binds the writer to the document so everything added after open is encoded into baos.
        PdfWriter.getInstance(document, baos);

        document.open();
        int i = 0;
        // Counts exportable columns and seeds each with size 20, which is the floor for every
        // measured width and must exist before createTable calls the width checks.
        for (ListColumn listColumn : search.getColumns()) {
            if (this.isExportable(listColumn)) {
                i++;
                columnWidth.put(listColumn.field, 20);
            }
        }

        document.addTitle("Suchergebnis");
        Paragraph title = new Paragraph(name + " (" + date + ")", font4);
        document.add(title);

        document.add(br);

        // A one-column borderless table stacks the info lines at full width above the results.
        PdfPTable ersterTable = new PdfPTable(1);
        ersterTable.setWidthPercentage(100f);
        PdfPCell headerCell0 = new PdfPCell();
        headerCell0.setBorder(PdfPCell.NO_BORDER);
        // Shows the user name and the time of export, not the date passed in.
        headerCell0.setPhrase(new Phrase(search.getUser().getUsername() + ", " + Util.formatDate(new Date(), Util.DATETIME_READ), font2));
        ersterTable.addCell(headerCell0);
        ersterTable.completeRow();
        
        if (search.doShowSearchcriteria()) {
            PdfPCell headerCell1 = new PdfPCell();
            headerCell1.setBorder(PdfPCell.NO_BORDER);
            headerCell1.setPhrase(new Phrase(search.getCriteriaInfo(), font2));
            ersterTable.addCell(headerCell1);
            ersterTable.completeRow();
        }
        
        if (search.doShowSort()) {
            PdfPCell headerCell2 = new PdfPCell();
            headerCell2.setBorder(PdfPCell.NO_BORDER);
            headerCell2.setPhrase(new Phrase(search.getSortInfo(), font2));
            ersterTable.addCell(headerCell2);
            ersterTable.completeRow();
        }
        
        document.add(ersterTable);
        document.add(br);
        // The column count here comes from the search argument while createTable reads the field;
        // the public methods pass the field, so both see the same columns.
        PdfPTable table = createTable(i);
        document.add(table);
        document.close();
    }

    public byte[] getByteArrayOfPdf(String name, String date) {
        // Rebuilds the document on each call, so each call renders the search's current columns
        // and result.
        createPdf(search, name, date);
        return baos.toByteArray();
    }

    public void writeToFile(File f, String name, String date) throws IOException {
        createPdf(search, name, date);
        // A failure to open the file propagates as IOException; once open, the stream is closed in
        // finally even if writing fails.
        FileOutputStream fos = new FileOutputStream(f);
        try {
            baos.writeTo(fos);
        } finally {
            fos.close();
        }
    }
}
