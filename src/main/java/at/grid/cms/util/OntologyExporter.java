/*
 * Writes two tab-separated text tables describing the data model of a CmsApplication. Both methods
 * open the file, write a header row, then loop over every element type and read the attributes of
 * that type's default element. Each data or relation attribute becomes one row, numbered from 1
 * across all types in one running count. The writer is closed only after the last row.
 */
package at.grid.cms.util;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class OntologyExporter {
	static String TAB="\t";
	static String NEWLINE="\n";

	public static void exportOntologyStructure(CmsApplication application,File file) throws IOException{
		FileWriter fw = new FileWriter(file);
		fw.write("Zeile");
		fw.write(TAB+"Elementtyp");
		fw.write(TAB+"Attributgruppe");
		fw.write(TAB+"Attribut Label");
		fw.write(TAB+"Attribut Code");
		fw.write(TAB+"Attribut Typ");
		fw.write(TAB+"Pflichtfeld");
		fw.write(NEWLINE);
		int i=1;
		// The counter i is set once, outside this loop, so row numbers keep rising across element
		// types: two types with 3 and 2 attributes give rows 1 to 5.
		for(String et : application.getElementtypes()){
			for(CmsAttribute c:application.getDefaultElement(et).getDataAttributes()){
				fw.write(Integer.toString(i));
				fw.write(TAB+et);
				fw.write(TAB+c.getAttributegroup());
				fw.write(TAB+c.getLabel());
				fw.write(TAB+c.getCode());
				fw.write(TAB+c.getTypeAsString());
				// A required attribute is marked "X"; an optional one leaves the last column
				// empty, so the row still ends with a tab.
				fw.write(TAB+ (c.isRequired()?"X":""));
				fw.write(NEWLINE);
				i++;
			}
		}
		fw.close();
	}
	
	public static void getRelations(CmsApplication application,File file) throws IOException{
		FileWriter fw = new FileWriter(file);
		fw.write("Zeile");
		fw.write(TAB+"Elementtyp FROM");
		fw.write(TAB+"Elementtyp TO");
		fw.write(TAB+"Attribut Code");
		fw.write(TAB+"Attribut Label");
		fw.write(TAB+"Anzahl");
		fw.write(NEWLINE);
		int i=1;
		for(String et : application.getElementtypes()){
			for(RelationAttribute r:application.getDefaultElement(et).getRelationAttributes()){
				fw.write(Integer.toString(i));
				fw.write(TAB+et);
				StringBuilder sb = new StringBuilder();
				// The flag f puts a comma before every target type except the first, so targets A
				// and B become "A,B" with no space.
				boolean f=true;
				for(String s:r.getElementtypes()){
					if(!f)sb.append(",");
					f=false;
					sb.append(s);
				}
				fw.write(TAB+sb.toString());
				fw.write(TAB+r.getCode());
				fw.write(TAB+r.getLabel());
				// A relation of size one is written as "[1]"; any other size as "[n]".
				fw.write(TAB+ (r.isSizeOne()?"[1]":"[n]"));
				fw.write(NEWLINE);
				i++;
			}
		}
		fw.close();
	}
	
}
