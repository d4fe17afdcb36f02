package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads only the first sheet. headerRow and startDataRow are 1-based sheet row numbers; setRows
 * takes effect on the next readFile.
 */
public class ThemisXlsxReader extends ThemisGenericReader {
        
    private ArrayList<Integer> columnIndex = new ArrayList<>();
    private int headerRow;
    private int startDataRow;
    
    public ThemisXlsxReader(int headerRow, int startDataRow) {
        this.headerRow = headerRow;
        this.startDataRow = startDataRow;
    }
    
    /**
     * 
     * Reads the value of a cell as a string. Empty, formula and error cells yield an empty string.
     * 
     * @param cell org.apache.poi.ss.usermodel.Cell The cell.
     * @return java.lang.String The value contained in the cell.
     * 
     */
    public String getCellValue(Cell cell) {
        String value = "";
        if (cell == null) return value;
        // Formula cells yield an empty string; their cached result is not read.
        switch (cell.getCellTypeEnum()) {
            case _NONE:
            case BLANK:
            case FORMULA:
            case ERROR:
                break;
            case BOOLEAN:
                boolean b = cell.getBooleanCellValue();
                value = (b) ? "TRUE" : "FALSE";
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    value = Util.formatDate(cell.getDateCellValue(), Util.DATE_READ,
                            ThemisApplication.getInstance().getTimeZone());
                } else {
                    double d = cell.getNumericCellValue();
                    // Whole numbers print without a fraction: 3.0 becomes "3" and 2.5 becomes
                    // "2.5". The long cast saturates beyond the long range.
                    if (d%1 == 0)
                        value = Long.toString((long)d);
                    else
                        value = Double.toString(d);
                }
                break;
            case STRING:
                value = cell.getStringCellValue();
                break;
        }
        return value;
    }
    
    /**
     * Reads the full content of a .xlsx file and stores the values of the relevant cells in an
     * an internal array. Known rows containing information about the header and and about the
     * first line of the data.
     * @param file The .xlsx file.
     */
    @Override
    public void readFileImpl(File file) {
        // Only columns whose header cell is non-empty are kept. Each record lists values in the
        // same order as header, so header.get(k) names record.get(k).
        columnIndex.clear();
        try {
            // Create document
            InputStream inputStream = null;
            Workbook wb = null;
            try {
                inputStream = new FileInputStream(file);
                wb = WorkbookFactory.create(inputStream);
                Sheet ws = wb.getSheetAt(0);
                // Add header
                Row row = ws.getRow(headerRow-1);
                if (row != null) {
                    Iterator<Cell> i = row.cellIterator();
                    while (i.hasNext()) {
                        Cell c = i.next();
                        String value = getCellValue(c);
                        if (!"".equals(value)) {
                            header.add(value);
                            columnIndex.add(c.getAddress().getColumn());
                        }
                    }
                }
                // Add rows to records
                int rowIndex = ws.getLastRowNum() + 1;
                int rowStart = startDataRow;
                for (int ii = rowStart; ii <= rowIndex ; ii++) {
                    row = ws.getRow(ii-1);
                    // Rows absent from the sheet are skipped entirely, while absent cells in an
                    // existing row become "".
                    if (row != null) {
                        ArrayList<String> line = new ArrayList<>();
                        for (int index : columnIndex) {
                            Cell cell = row.getCell(index);
                            String cellValue = getCellValue(cell);
                            line.add(cellValue);
                        }
                        records.add(line);
                    }
                }
            } catch (InvalidFormatException ex) {
                // Wrapping this as an IOException lets one handler below pass both failures on.
                throw new IOException("Invalid format: " + ex.getMessage());
            } finally {
                try {
                    if (wb != null) wb.close();
                } finally {
                    if (inputStream != null) inputStream.close();
                }
            }
        } catch (IOException ex) {
            // The IOException leaves unchanged although readFileImpl declares no checked
            // exception. Callers therefore cannot write catch (IOException) around it and must
            // catch Exception instead.
            throw rethrow(ex);
        }
    }
    
    public void setRows(int headerRow, int startDataRow) {
        this.headerRow = headerRow;
        this.startDataRow = startDataRow;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The return type
        // exists only so callers can write "throw rethrow(ex)".
        throw (T) thrown;
    }
    
}
