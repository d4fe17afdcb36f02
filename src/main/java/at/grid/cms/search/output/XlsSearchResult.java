/*
 * Exports a loaded web search as an HSSF (.xls) workbook with one sheet. The sheet holds a title,
 * subtitle, user and time, optional criteria and sort lines, a header row, one row per record and
 * an optional sum row. The constructor creates all cell styles on the workbook field. buildSheet
 * then lays out rows with a running rowCounter and places each exported column by a colCounter
 * that advances only for exported columns, so header, body and sum cells line up. Image columns
 * become half-size JPEG pictures via addImage, reusing decoded images from imageCache, and
 * getByteArrayOfExcel and writeToFile each call buildSheet before serializing the whole workbook.
 */
package at.grid.cms.search.output;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.cms.search.ListColumn;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Creates a Microsoft Excel document from a web-search.
 *
 */
public class XlsSearchResult {

    protected AbstractWebSearch search = null;
    protected CmsApplication application = null;
    /**
     * One workbook per instance. Field initializers run in order, so it exists before the styles
     * below that are created from it, and each buildSheet call adds another sheet to it.
     */
    protected Workbook workbook = new HSSFWorkbook();
    protected CellStyle bodyStyle = workbook.createCellStyle();
    protected CellStyle headerStyle = workbook.createCellStyle();
    protected CellStyle headerNoWrapStyle = workbook.createCellStyle();
    protected CellStyle titleStyle = workbook.createCellStyle();
    protected CellStyle subtitleStyle = workbook.createCellStyle();
    protected CellStyle defaultStyle = workbook.createCellStyle();
    protected CellStyle infoStyle = workbook.createCellStyle();
    protected CellStyle underlineStyle = workbook.createCellStyle();
    /**
     * Decoded, already resized images keyed by base URL plus cell content, so a picture repeated
     * across rows is read and resized once.
     */
    protected HashMap<String, BufferedImage> imageCache = new HashMap();

    /**
     * Konstruktor. Der search result muss schon fertig geladen übergeben
     * werden.
     *
     * @param search
     */
    public XlsSearchResult(AbstractWebSearch search) {
        this.search = search;
        this.application = search.getApplication();

        // Styles get their fonts and formats here, before any sheet is built.
        this.createStyles();
    }

    /**
     * Styles werden angelegt.
     */
    protected final void createStyles() {

        // bodyFont is shared by bodyStyle and defaultStyle.
        Font bodyFont = workbook.createFont();
        bodyFont.setFontHeightInPoints((short) 10);
        this.bodyStyle.setFont(bodyFont);
        this.bodyStyle.setWrapText(true);

        Font headerFont = workbook.createFont();
        headerFont.setFontHeightInPoints((short) 11);
        headerFont.setBold(true);
        this.headerStyle.setFont(headerFont);
        this.headerStyle.setWrapText(true);

        // cloneStyleFrom copies the font and wrap setting, so headerNoWrapStyle differs only in
        // not wrapping; it is used for the user and time line.
        this.headerNoWrapStyle.cloneStyleFrom(this.headerStyle);
        this.headerNoWrapStyle.setWrapText(false);

        Font titleFont = workbook.createFont();
        titleFont.setFontHeightInPoints((short) 16);
        titleFont.setBold(true);
        this.titleStyle.setFont(titleFont);
        this.titleStyle.setWrapText(false);

        Font subtitleFont = workbook.createFont();
        subtitleFont.setFontHeightInPoints((short) 15);
        this.subtitleStyle.setFont(subtitleFont);
        this.subtitleStyle.setWrapText(false);

        underlineStyle.setBorderBottom(BorderStyle.THIN);
        underlineStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());

        this.defaultStyle.setFont(bodyFont);
        this.defaultStyle.setBorderTop(BorderStyle.DASHED);
        this.defaultStyle.setVerticalAlignment(VerticalAlignment.TOP);
        CreationHelper createHelper = workbook.getCreationHelper();
        // dd.mm.yyyy is registered in the workbook's format table and its index is set on
        // defaultStyle.
        short dataFormat = createHelper.createDataFormat().getFormat("dd.mm.yyyy");
        this.defaultStyle.setDataFormat(dataFormat);
        this.defaultStyle.setWrapText(true);

        // infoStyle keeps the dashed top border, date format and top alignment of defaultStyle but
        // does not wrap, so long criteria and sort texts stay on one line.
        this.infoStyle.cloneStyleFrom(this.defaultStyle);
        this.infoStyle.setWrapText(false);
    }

    /**
     * Arbeitsblatt anlegen.
     *
     * @param filetitle
     * @param subtitle
     */
    protected void buildSheet(String filetitle, String subtitle) {

        // Title goes in row 0, subtitle in row 2, user and time in row 4, then criteria and sort
        // from row 6. With both shown they take rows 6 and 7, the header goes to row 9 after one
        // blank row and records start at 10; with neither shown, the header is at row 7.
        Sheet sheet = workbook.createSheet();
        int rowCounter = 0;

        this.writeCell(sheet, rowCounter, 0, this.titleStyle, filetitle);

        rowCounter += 2;
        this.writeCell(sheet, rowCounter, 0, this.subtitleStyle, subtitle);

        rowCounter += 2;
        this.writeCell(sheet, rowCounter, 0, this.headerNoWrapStyle, search.getUser().getUsername() + ", " + Util.formatDate(new Date(), Util.DATETIME_READ));

        rowCounter += 2;
        if (this.search.doShowSearchcriteria()) {
            this.writeCell(sheet, rowCounter, 0, this.infoStyle, this.search.getCriteriaInfo());
            rowCounter++;
        }
        if (this.search.doShowSort()) {
            this.writeCell(sheet, rowCounter, 0, this.infoStyle, this.search.getSortInfo());
            rowCounter++;
        }

        int colCounter = 0;
        rowCounter++;

        // This header filter equals PdfSearchResult.isExportable: checkbox columns are left out,
        // and image columns are included only when visibleForExport.
        for (ListColumn listColumn : this.search.getColumns()) {
            if (!listColumn.hasCheckbox()) {
                if (listColumn.hasImage() && listColumn.visibleForExport() || !listColumn.hasImage()) {
                    // TODO spaltenbreite anpassen
                    this.writeCell(sheet, rowCounter, colCounter++, this.headerStyle,
                            listColumn.getHead(false, false));
                }
            }
        }

        rowCounter++;

        // colCounter restarts for each record and advances only for exported columns, keeping each
        // value under its header.
        for (DataRecord record : this.search.getResult()) {
            colCounter = 0;
            for (ListColumn listColumn : this.search.getColumns()) {

                // Export-visible image columns become pictures. A read failure writes "no Image found"
                // instead, and colCounter still advances so later cells stay in their columns.
                if (!listColumn.hasCheckbox() && listColumn.hasImage() && listColumn.visibleForExport()) {
                    // image
                    BufferedImage image = null;
                    try {
                        // The cache key joins the base URL and the cell content, while the file
                        // itself is read by image id.
                        String contend = search.getBaseURL() + listColumn.getContent(record, false);
                        if (this.imageCache.containsKey(contend)) {
                            image = this.imageCache.get(contend);
                        } else {
                            UploadItem upload = new UploadItem(application, listColumn.getImageId(record), search.getUser());
                            // ImageIO.read returns null when no reader knows the format; that case
                            // becomes an IOException so the catch below writes the placeholder
                            // text.
                            image = ImageIO.read(upload.getFile());
                            if (image == null) {
                                throw new IOException("Unsupported image format: " + contend);
                            }
                            if (listColumn.hasImageWidth()) {
                                // Only freshly read images are resized; cached ones are stored
                                // already resized.
                                image = Util.resizeImage(image, listColumn.getImageWidth());
                            }
                            this.imageCache.put(contend, image);
                        }

                        // No cell is created here; the picture is anchored over the cell position.
                        addImage(sheet, rowCounter, colCounter++, listColumn.getImageWidth(), image);

                    } catch (IOException ex) {
                        Logger.getLogger(XlsSearchResult.class.getName()).log(Level.SEVERE, null, ex);
                        this.writeCell(sheet, rowCounter, colCounter++, this.defaultStyle, "no Image found");
                    }
                    // text
                } else if (!listColumn.hasCheckbox() && !listColumn.hasImage()) {
                    String contend = listColumn.getContent(record, false);
                    // content parsen wegen links zum verlinken, in html werden br-tags ersetzt, in xls nicht, da muss 
                    // ichs so hernehmen
                    if (contend.contains("onclick=\"gridelement.")) {
                        // Same extraction as the PDF export: <a onclick="gridelement.x">Foo</a>
                        // yields Foo followed by a newline, and pieces with no text after a '>'
                        // are dropped.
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

                    // Values are always written as strings, and wrapping from defaultStyle makes
                    // the added newlines show as line breaks.
                    this.writeCell(sheet, rowCounter, colCounter++, this.defaultStyle, contend);

                }
            }
            rowCounter++;
        }
        // Zusammenfassung anlegen
        if (this.search.hasSumFields()) {
            // rowCounter already points past the last record, so this extra increment leaves one
            // blank row before the sums.
            rowCounter++;
            colCounter = 0;
            for (ListColumn listColumn : this.search.getColumns()) {
                if (!listColumn.hasCheckbox() && (listColumn.hasImage() && listColumn.visibleForExport() || !listColumn.hasImage())) {
                    // Each exported column gets its summary over the whole result, written as
                    // text.
                    this.writeCell(sheet, rowCounter, colCounter++, this.defaultStyle, listColumn.calculateSummaryOfField(this.search.getResult()));
                }
            }
        }

        // Spaltenbreite optimal machen
        colCounter = 0;
        // Checkbox and image columns are not autosized; colCounter advances only for exported columns.
        for (ListColumn listColumn : this.search.getColumns()) {
            if (!listColumn.hasCheckbox() && !listColumn.hasImage()) {
                // autoSizeColumn fits the width to the content already written, so it must run
                // after all rows, sums included.
                sheet.autoSizeColumn(colCounter++);
            } else if (!listColumn.hasCheckbox() && listColumn.visibleForExport()) {
                colCounter++;
            }
        }

    }

    /**
     * Places image as a picture over cell (row, col). It sets the column to 50 characters, sizes
     * the row to half the image height, encodes the image as JPEG and anchors it with
     * MOVE_AND_RESIZE so it follows the cell.
     */
    protected void addImage(Sheet sheet, int row, int col, int imageWidth, BufferedImage image)
    {
        //Referenz auf Tabellenblatt und Tabellenzeile
        try {
            // The unit is 1/256 of a character, so 1280 * 10 = 12800 makes 50 characters. This
            // sets the column the picture goes to.
            sheet.setColumnWidth(col, 1280 * 10);
            int height = image.getHeight(); //image height

            Row sheetRow = sheet.getRow(row);
            if (sheetRow == null) {
                sheetRow = sheet.createRow(row);
            }

            // Treats a pixel as 0.75 point and the picture as shown at half size, so a 200 px tall
            // image gives a row of 1 + 200 × 0.5 × 0.75 = 76 points.
            sheetRow.setHeightInPoints(1 + (height * 0.5f * 0.75f));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // ImageIO.write returns false when no JPEG writer accepts this image type, such as an
            // image with alpha.
            if (!ImageIO.write(image, "JPG", bos)) {
                // JPEG has no alpha channel, so the picture is flattened onto white first.
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgb.createGraphics();
                g.drawImage(image, 0, 0, Color.WHITE, null);
                g.dispose();
                // Clears the buffer so that only the second encoding is stored.
                bos.reset();
                if (!ImageIO.write(rgb, "JPG", bos)) {
                    throw new IOException("Image could not be encoded as JPEG");
                }
            }
            // addPicture stores the bytes in the workbook and returns the index the drawing refers
            // to.
            int index = this.workbook.addPicture(bos.toByteArray(), Workbook.PICTURE_TYPE_JPEG);
            //AnchorPoint
            CreationHelper cc = this.workbook.getCreationHelper();
            //Bild wird an einem Anchor-Point gebunden
            Drawing draw = sheet.createDrawingPatriarch();
            // The anchor starts at the top-left of (col, row) and ends in the next column of the
            // same row, offset by half the given width and the image height; a width of 200 and
            // height of 100 give offsets 100 and 50.
            ClientAnchor anchor = new HSSFClientAnchor(0, 0, (int) (imageWidth * 0.5), (int) (height * 0.5), (short) col, row, (short) (col + 1), row);
            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
            Picture pict = draw.createPicture(anchor, index);
            // resize(0.5) scales the picture to half its natural size, matching the halved row
            // height.
            pict.resize(0.5);
        } catch (IOException ex) {
            // A failure is logged and no picture is added; a column width or row height set before
            // the failure stays.
            Logger.getLogger(XlsSearchResult.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * write string to cell. If style is null defaultstyle is used.
     *
     * @param sheet
     * @param rowIndex
     * @param columnIndex
     * @param style
     * @param value
     */
    protected void writeCell(Sheet sheet, int rowIndex, int columnIndex, CellStyle style, String value) {
        // Reuses an existing row so earlier cells in it are kept; createCell replaces any cell
        // already at columnIndex.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.createCell(columnIndex);
        if (style != null) {
            cell.setCellStyle(style);
        } else {
            cell.setCellStyle(this.defaultStyle);
        }
        cell.setCellValue(value);
    }

    /**
     * Get Bytestream of exceldata
     *
     * @param filetitle
     * @param subtitle
     * @return
     */
    public byte[] getByteArrayOfExcel(String filetitle, String subtitle) {

        // Builds another sheet on the same workbook, then writes every sheet it holds.
        this.buildSheet(filetitle, subtitle);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            workbook.write(out);
            out.close();
        } catch (IOException ex) {
            // A write failure is logged, and whatever bytes were written so far are returned,
            // possibly none.
            Logger.getLogger(XlsSearchResult.class.getName()).log(Level.SEVERE, null, ex);
        }

        return out.toByteArray();
    }

    /**
     * Create Excelfile
     *
     * @param exportedFile
     * @param fileTitle
     */
    @SneakyThrows
    public void writeToFile(File exportedFile, String fileTitle, String subtitle) {

        // @SneakyThrows lets an IOException from opening or writing the file reach the caller
        // without a throws clause.
        buildSheet(fileTitle, subtitle);
        FileOutputStream out = new FileOutputStream(exportedFile);
        try {
            workbook.write(out);
        } finally {
            // Closed in finally so the file handle is released even when writing fails.
            out.close();
        }
    }
}
