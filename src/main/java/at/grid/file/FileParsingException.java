package at.grid.file;

import java.text.ParseException;

/**
 * A keyword that is missing, or a value that can't be parsed, in a key/value file.
 */
public class FileParsingException extends ParseException {
    public FileParsingException(String message) {
        super(message, 0);
    }
}
