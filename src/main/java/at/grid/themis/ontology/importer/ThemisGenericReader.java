package at.grid.themis.ontology.importer;

import java.io.File;
import java.util.ArrayList;

/**
 * Template for table readers: readFile resets state, lets the subclass fill header and records,
 * then drops blank rows. The lists are returned directly by the getters, not copied.
 */
public abstract class ThemisGenericReader {

    // Results
    ArrayList<String> header = new ArrayList<>();
    ArrayList<ArrayList<String>> records = new ArrayList<>();
    File file = null;
    
    /**
     * 
     * Checks if a row contains only empty strings and removes it.
     * 
     */
    private void removeEmptyLines() {
        // Empty rows are collected first and removed afterwards, because removing inside the
        // for-each loop would throw ConcurrentModificationException. A row with no cells at all
        // also counts as empty.
        ArrayList<ArrayList<String>> emptyLines = new ArrayList<>();
        // Iteriere durch alle records
        for (ArrayList<String> line : records) {
            boolean empty = true;
            for (String item : line) {
                if (item != null && !"".equals(item)) {
                    empty = false;
                    break;
                }
            }
            if (empty) emptyLines.add(line);
        }
        for (ArrayList<String> emptyLine : emptyLines) {
            records.remove(emptyLine);
        }
    }

    /**
     * @return the header
     */
    public ArrayList<String> getHeader() {
        return header;
    }
    
    public File getParentFolder() {
        return (file == null) ? null : file.getParentFile();
    }

    /**
     * @return the records
     */
    public ArrayList<ArrayList<String>> getRecords() {
        return records;
    }

    /**
     * Reads the entire given file. Should only be used for small files, otherwise might cause out
     * of memory exceptions. After performing the reading, empty lines in the records table are
     * removed.
     * @param file The abstract file.
     */
    public void readFile(File file) {
        // Subclasses only append, so clearing here keeps a second readFile call from mixing in
        // rows from the previous file.
        header.clear();
        records.clear();
        this.file = file;
        readFileImpl(file);
        removeEmptyLines();
    }
    
    public abstract void readFileImpl(File file);
    
}
