/*
 * Fills the inherited header and record lists from a delimited text file, guessing the delimiter
 * from the first line. The first record becomes the header, and each later record becomes a list
 * of its cell strings.
 */
package at.grid.themis.ontology.importer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ThemisCsvReader extends ThemisGenericReader {

    private char getCsvDelimeter(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        //read first line
        String line = reader.readLine();
        reader.close();
        // An empty file defaults to comma; the parser then returns no records, and readFileImpl
        // adds nothing.
        if (line == null) {
            return ',';
        }

        int tabCount = line.split("\t").length;
        int semicolonCount = line.split(";").length;
        int commaCount = line.split(",").length;

        // the separator that splits the first line into the most fields wins; on a tie the later candidate wins
        if (tabCount > Math.max(semicolonCount, commaCount)) {
            return '\t';
        }
        if (semicolonCount > commaCount) {
            return ';';
        }
        return ',';
    }

	@Override
	public void readFileImpl(File file) {
		try {

			char delimeter = getCsvDelimeter(file);
			CSVFormat rfc4180;
			rfc4180 = CSVFormat.EXCEL.withDelimiter(delimeter);
			List<CSVRecord> csvRecords;
			try (FileReader fileReader = new FileReader(file);
					CSVParser parser = new CSVParser(fileReader,rfc4180)) {
				csvRecords = parser.getRecords();
			}
			if (csvRecords.isEmpty()) {
				return;
			}
			CSVRecord headerRow = csvRecords.get(0);
			for (String column : headerRow) {
				header.add(column);
			}
			// The header record is removed so that only data rows are copied.
			csvRecords.remove(0);
			for (CSVRecord csvrecord : csvRecords) {
				ArrayList<String> row = new ArrayList<String>();
				// Each row keeps its own length, so importers must check column indexes against
				// the row size.
				for(int i=0;i<csvrecord.size();i++) {
					row.add(csvrecord.get(i));
				}
				records.add(row);
			}
		} catch (Throwable e) {
			// Checked exceptions reach the caller without being declared.
			throw sneakyThrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
