/*
 * Reads the legacy attribute tables of a PostgreSQL database over one JDBC connection, writes an
 * XML definition of element types and key tables plus a properties bundle of attribute labels, and
 * then rewrites the schema in place. main opens the connection and calls generateElementXml, which
 * calls attributesToXml, which calls getAttributeXml once per attribute row. main then calls
 * updateDatabase, and then convertSubelement once per subelement. Shared state: bundleProperties
 * is filled while the XML is built and stored afterwards, and elementCodes is filled by
 * attributesToXml for createClassFile. The export must run before updateDatabase, because
 * updateDatabase drops the tables it reads.
 */
package at.grid.cms.util;

import at.grid.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Convert KAI attributes to XML
 */
public class DatabaseConverter {

    /**
     * Defaults that main uses to connect and to name the output directory and files; the host can
     * be replaced through the databaseconverter.host system property.
     */
    static String databaseName = "kai_grid_v39.12";
    static String databaseHost = "192.168.123.106";
    static String databaseUser = "jdoe";
    static String databasePassword = "";

    /**
     * Element type and subelement codes from the latest attributesToXml call, in output order;
     * createClassFile writes one class per entry. getAttributeXml declares a local StringBuffer
     * with the same name, which hides this field there.
     */
    ArrayList<String> elementCodes = new ArrayList<String>();
    /**
     * Maps keys of the form attribute.<elementCode>.<code> to the German label; getAttributeXml
     * adds entries for every attribute except buttons. A later duplicate key overwrites the
     * earlier label, and nothing clears the map between runs.
     */
    Properties bundleProperties = new Properties();

    /**
     * The one connection opened in the constructor; every method creates its statements on it.
     */
    private Connection conn;

    public DatabaseConverter(String host, String port, String db, String user, String password) throws ClassNotFoundException, SQLException {

        // Loads the PostgreSQL driver class so DriverManager can resolve the jdbc:postgresql URL;
        // throws ClassNotFoundException when the driver is not on the classpath.
        Class.forName("org.postgresql.Driver");

        conn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + db, user, password);

    }

    /**
     * Runs one DDL or DML statement and logs the query on success; on SQLException it logs the
     * message and returns 0. This lets long migration scripts keep going past a step that fails,
     * for example adding a column that already exists, but a caller cannot tell a failure from
     * zero affected rows.
     */
    private int executeUpdate(Statement stmt, String query) {

        int updateCount = 0;

        try {
            updateCount = stmt.executeUpdate(query);
            Logger.getLogger(DatabaseConverter.class.getName()).info("OK - " + query);
        } catch (SQLException ex) {
            Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, ex.getMessage());
        }

        return updateCount;

    }

    /**
     * Get text based XML definition for a single attribute
     */
    private String getAttributeXml(Statement stmt, ResultSet rs, String elementCode) throws SQLException {

        // Reads the row that rs is positioned on; the caller must have called rs.next(). For
        // subelement rows, the caller's query supplies idoccurence, attterm and special as
        // constants.
        String type = rs.getString("attributetypeterm");
        int idOccurence = rs.getInt("idoccurence");
        String label = rs.getString("attterm");
        String spec = rs.getString("typespec");
        String code = rs.getString("code");
        boolean multilingual = rs.getBoolean("multilingual");
        String size = rs.getString("length");
        boolean special = rs.getBoolean("special");

        int isInverse = 0;
        int isSub = 0;

        StringBuffer returns = new StringBuffer();

        // A missing length falls back to 20; it is written only for text attributes.
        if (size == null) {
            size = "20";
        }

        // Maps legacy type terms to target types: longtext becomes textarea, int becomes integer,
        // and invrelation, hierarchy and sub all become relation, with flags for inverse and sub.
        // A key becomes multikey only for occurrences 2 or 4; any other term passes through
        // unchanged.
        if ("longtext".equals(type)) {
            type = "textarea";
        } else if ("int".equals(type)) {
            type = "integer";
        } else if ("invrelation".equals(type)) {
            type = "relation";
            isInverse = 1;
        } else if ("key".equals(type)) {
            if (idOccurence == 2 || idOccurence == 4) {
                type = "multikey";
            }
        } else if ("hierarchy".equals(type)) {
            type = "relation";
        } else if ("sub".equals(type)) {
            type = "relation";
            isSub = 1;
        }

        // get possible elementcodes for relation
        StringBuffer elementCodes = new StringBuffer();
        if ("relation".equals(type)) {
            ResultSet rsRelation = stmt.executeQuery("SELECT idrelationtype FROM tkeyrelationtype WHERE relationtypeterm = '" + spec + "'");

            String relationId = "";
            if (rsRelation.next()) {
                relationId = rsRelation.getString(1);
            }

            // Lists the element type codes at the other end of the relation type named by spec. A
            // plain relation takes the target codes where this element is the source, and an
            // inverse relation takes the source codes where it is the target. For element project
            // and a spec linking project to task and milestone, the result is "task,milestone".
            StringBuffer sqlSpec = new StringBuffer()
                    .append(isInverse == 1 ? "SELECT etfrom.elementtypecode AS fromcode " : "SELECT etto.elementtypecode AS tocode ")
                    .append("FROM   tkeyRelationtypeSpec AS rts ")
                    .append("       INNER JOIN tkeyRelationtype AS rt USING (idRelationtype) ")
                    .append("       INNER JOIN tkeyElementtype AS etfrom ON (rts.elementtypefrom=etfrom.idElementtype) ")
                    .append("       INNER JOIN tkeyElementtype AS etto ON (rts.elementtypeto=etto.idElementtype) ")
                    .append("WHERE  rt.relationtypeterm='" + spec + "' ")
                    .append((isInverse == 1 ? "       AND etto.elementtypecode='" : "       AND etfrom.elementtypecode='") + elementCode + "'");
            // Runs on the statement passed in, not the one iterating rs, because executing a new
            // query on a Statement closes the ResultSet it already has open.
            ResultSet rsSpec = stmt.executeQuery(sqlSpec.toString());
            while (rsSpec.next()) {
                if (elementCodes.length() > 0) {
                    elementCodes.append(",");
                }
                elementCodes.append(rsSpec.getString(1));
            }
        }

        // With a null code, no code attribute is written and no padding is added.
        returns.append("\n      <attribute ");
        if (code != null) {
            returns.append(" code=\"" + code + "\" ");
        }

        // Pads the code to 20 characters so the attributes line up; code "title" (5 chars) gets 15
        // spaces, and a code of 20 or more chars gets none.
        if (code != null && code.length() < 20) {
            returns.append("                    ".substring(code.length()));
        }

        returns.append(" type=\"" + type + "\" ");

        // Pads the type to 15 characters the same way; "relation" (8 chars) gets 7 spaces.
        if (type.length() < 15) {
            returns.append("               ".substring(type.length()));
        }

        if (special) {
            returns.append(" virtual=\"true\"");
        }

        // A button puts its label into buttontext, writes an empty label and adds no bundle entry.
        // Every other type writes the label and records it in the bundle; a null code turns into
        // the text "null" in the key.
        if ("button".equals(type)) {
            returns.append(" jsfunction=\"\" ");
            returns.append(" buttontext=\"" + label + "\" ");
            returns.append(" label=\"\" ");
        } else if ("section".equals(type)) {
            returns.append(" label=\"" + label + "\" ");
            bundleProperties.setProperty("attribute." + elementCode + "." + code, label);
        } else {
            returns.append(" label=\"" + label + "\" ");
            bundleProperties.setProperty("attribute." + elementCode + "." + code, label);

            // After the label, the extra attributes depend on the mapped type: image adds none,
            // and upload allows an unlimited count (-1).
            if ("image".equals(type)) {
                // image settings - nothing to add
            } else if ("upload".equals(type)) {
                // upload settings
                returns.append(" maxcount=\"-1\" ");
            } else if ("relation".equals(type)) {
                // relation settings

                returns.append(" relationcode=\"" + spec + "\" ");
                // Holds the comma-joined codes found above, or an empty string when no type
                // matched.
                returns.append(" elementcodes=\"" + elementCodes.toString() + "\" ");

                // a relation is a sub?
                if (isSub == 1) {

                    // Sub relations are categorised by their spec, allow adding, are not
                    // searchable and delete removed targets.
                    returns.append(" category=\"" + spec + "\"");

                    returns.append(" allowadd=\"true\"");
                    returns.append(" allowsearch=\"false\"");
                    returns.append(" deleteremoved=\"true\"");

                } else {

                    // Occurrences 1 and 3 are single relations stored in column id<code>, so code
                    // "owner" gives field "idowner". Subelement rows always arrive with occurrence
                    // 1.
                    if (idOccurence == 1 || idOccurence == 3) {
                        // single relation
                        returns.append(" single=\"true\"");
                        returns.append(" field=\"id" + code + "\"");
                    }

                    if (isInverse == 1) {
                        returns.append(" inverse=\"true\"");
                    }

                    // Only non-sub relations read allowdetailadd, and they get allowadd only when
                    // it is true.
                    if (rs.getBoolean("allowdetailadd") == true) {
                        returns.append(" allowadd=\"true\"");
                    }

                    returns.append(" allowsearch=\"true\"");
                    returns.append(" deleteremoved=\"false\"");
                }
            } else if ("multikey".equals(type)) {
                // multiple key
                returns.append(" table=\"" + spec + "\" ");
            } else {
                // Text keeps size and language settings, while textarea drops the size. A key that
                // was not turned into multikey names its table and stores its value in id<spec>.
                // Integer and any other remaining type just map to a column named after the code.
                if ("text".equals(type)) {
                    returns.append(" multilingual=\"" + (multilingual ? "true" : "false") + "\" ");
                    returns.append(" size=\"" + size + "\" ");
                    returns.append(" field=\"" + code + "\" ");
                } else if ("textarea".equals(type)) {
                    returns.append(" multilingual=\"" + (multilingual ? "true" : "false") + "\" ");
                    returns.append(" field=\"" + code + "\" ");
                } else if ("key".equals(type)) {
                    returns.append(" table=\"" + spec + "\" ");
                    returns.append(" field=\"id" + spec + "\" ");
                } else {
                    returns.append(" field=\"" + code + "\" ");
                }
            }
        }

        returns.append("/>");

        return returns.toString();

    }

    /**
     * Main method
     *
     */
    public static void main(String[] args) throws ClassNotFoundException, SQLException {

        // Order matters: updateDatabase adds tdtaElement.elementtype, tdtaElement.idworkflowstatus
        // and tdtaRelation.relationcode, which convertSubelement inserts into.
        // The setting databaseconverter.host (a system property) names the server instead of
        // databaseHost.
        DatabaseConverter converter = new DatabaseConverter(System.getProperty("databaseconverter.host", databaseHost), "5432", databaseName, databaseUser, databasePassword);

        // Output files go under a directory named after the database, which the next step creates
        // if needed.
        File fileDirectory = new File("c:/temp/kai/" + databaseName);
        String filenameElementTypes = "kai_" + databaseName + "_elementtypes.xml";
        String filenameBundle = "kai_" + databaseName + "_bundle.properties";

        fileDirectory.mkdirs();
        try {
            // A null package means the element types get no class attribute in the XML.
            converter.generateElementXml(new File(fileDirectory, filenameElementTypes), new File(fileDirectory, filenameBundle), null);
        } catch (IOException ex) {
            Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, null, ex);
            // Returning here leaves the schema untouched when the files could not be written, so
            // the export can be retried.
            return;
        }
        converter.updateDatabase();

        // Each call turns one legacy subelement table into an element type table and links every
        // new element to its former parent through the given relation code.
        converter.convertSubelement("suberdaslicense", "erdaslicense", "erdaslicense");
        converter.convertSubelement("subaddress", "address", "address");
        converter.convertSubelement("subcontact", "contactdetails", "contactdetails");
        converter.convertSubelement("subprojecttask", "projecttask", "projecttask");
    }

    /**
     * Builds the whole definition document. When withClassAttributes is false, no class attributes are written.
     * elementCodes is cleared and refilled, so createClassFile uses the codes from the latest
     * call. On SQLException the error is logged and the text built so far is returned without its
     * closing tags. Reads the attribute tables, so it must run before updateDatabase drops them.
     */
    public String attributesToXml(String packageName, boolean withClassAttributes) {

        // Declared outside the try so the catch can log whichever query failed.
        String sql = "";
        elementCodes.clear();

        // Distinct typespec values of key attributes, in first-seen order; each one becomes a
        // keytable section later.
        ArrayList<String> keyTables = new ArrayList<String>();

        StringBuffer returns = new StringBuffer();
        returns.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        returns.append("\n<gridcms>");

        // elementtypes
        returns.append("\n    <!-- ============================================= ");
        returns.append("\n          ELEMENTTYPES ");
        returns.append("\n         ============================================= --> \n");
        returns.append("\n  <elementtypes>");
        Statement stmt = null;
        try {

            stmt = conn.createStatement();


            //
            // ATTRIBUTES
            //

            sql = "select *, attributeterm as attterm from tdtaattribute inner join tkeyelementtype using (idelementtype) inner join tkeyattributetype using (idattributetype) inner join tdtaattributelng using (idattribute) where lang='de' order by elementtypecode,attributesort";
            // Sorting by elementtypecode keeps all rows of one type together, and the grouping
            // below depends on that; attributesort fixes the order of attributes inside a type.
            ResultSet rs = stmt.executeQuery(sql);
            String lastElementType = null;

            while (rs.next()) {

                // A change of elementtypecode closes the previous elementtype (except before the
                // first) and opens a new one. Rows for a, a, b produce: open a, two attributes,
                // close a, open b.
                if (!rs.getString("elementtypecode").equals(lastElementType)) {

                    if (lastElementType != null) {
                        returns.append("\n    </elementtype>\n");
                    }

                    lastElementType = rs.getString("elementtypecode");
                    elementCodes.add(lastElementType);

                    returns.append("\n    <!-- ============================================= ");
                    returns.append("\n          Element " + lastElementType.toUpperCase());
                    returns.append("\n         ============================================= --> ");
                    returns.append("\n    <elementtype ");

                    if (withClassAttributes) {
                        // Derives the class name by upper-casing the first character and
                        // lower-casing the rest: "projectTask" becomes "ProjecttaskElement".
                        // createClassFile uses the same rule.
                        returns.append("class=\"" + packageName + "." + lastElementType.substring(0, 1).toUpperCase() + lastElementType.substring(1).toLowerCase() + "Element\" ");
                    }

                    returns.append("code=\"" + lastElementType + "\" " + "table=\"tdtaele" + lastElementType + "\">");
                }

                // Info and georelation attributes produce no XML.
                if (!"info".equals(rs.getString("attributetypeterm")) && !"georelation".equals(rs.getString("attributetypeterm"))) {
                    // A second statement is needed because executing on stmt would close rs, which
                    // is still being iterated.
                    Statement stmt2 = conn.createStatement();
                    String attrXml = getAttributeXml(stmt2, rs, lastElementType);
                    stmt2.close();

                    if (attrXml != null) {
                        returns.append(attrXml);
                    }

                }

                // Attribute rows register key tables for both key and multikey terms; the
                // subelement loop below checks key only.
                if ("key".equals(rs.getString("attributetypeterm")) || "multikey".equals(rs.getString("attributetypeterm"))) {
                    if (!keyTables.contains(rs.getString("typespec"))) {
                        keyTables.add(rs.getString("typespec"));
                    }
                }

            }
            returns.append("\n    </elementtype>\n");


            //
            // SUBELEMENTS
            //

            sql = "select *, 1 as idoccurence, attributesubterm as attterm, false as special from tdtaattributesub inner join tkeyattributetype using (idattributetype) inner join tdtaattributesublng using (idattributesub) where lang='de' order by subelement,idattributesub";
            // Subelement rows get a constant occurrence of 1 and special false, so getAttributeXml
            // treats their relations as single and never marks them virtual.
            rs = stmt.executeQuery(sql);

            String lastSubLement = null;
            while (rs.next()) {

                // Groups rows by subelement, as the element type loop does above.
                if (!rs.getString("subelement").equals(lastSubLement)) {

                    if (lastSubLement != null) {
                        returns.append("\n    </elementtype>\n");
                    }

                    lastSubLement = rs.getString("subelement");
                    elementCodes.add(lastSubLement);

                    returns.append("\n    <!-- ============================================= ");
                    returns.append("\n          (Sub)Element " + lastSubLement.toUpperCase());
                    returns.append("\n         ============================================= --> ");
                    returns.append("\n    <elementtype ");

                    if (withClassAttributes) {
                        returns.append("class=\"" + packageName + "." + lastSubLement.substring(0, 1).toUpperCase() + lastSubLement.substring(1).toLowerCase() + "Element\" ");
                    }

                    returns.append("code=\"" + lastSubLement + "\" " + "table=\"tdtaele" + lastSubLement + "\">");
                }
                Statement stmt2 = conn.createStatement();
                String attrXml = getAttributeXml(stmt2, rs, lastSubLement);
                stmt2.close();
                if (attrXml != null) {
                    returns.append(attrXml);
                }


                if ("key".equals(rs.getString("attributetypeterm"))) {
                    if (!keyTables.contains(rs.getString("typespec"))) {
                        keyTables.add(rs.getString("typespec"));
                    }
                }
            }
            returns.append("\n    </elementtype>\n");
            returns.append("\n  </elementtypes>\n");


            //
            // KEYTABLES
            //
            returns.append("\n    <!-- ============================================= ");
            returns.append("\n          KEYTABLES ");
            returns.append("\n         ============================================= --> \n");
            returns.append("\n  <keytables>");

            Iterator<String> keys = keyTables.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                returns.append("\n    <keytable table=\"" + key + "\">");

                // For key "country" this reads tkeycountry joined with tkeycountrylng on
                // idcountry, ordered by countrysort. Only the German rows are written, with their
                // id and countryterm.
                ResultSet rsKeys = stmt.executeQuery("SELECT * FROM tkey" + key + " AS k INNER JOIN tkey" + key + "lng AS kl ON (k.id" + key + " = kl.id" + key + ") ORDER BY " + key + "sort");

                while (rsKeys.next()) {

                    if ("de".equals(rsKeys.getString("lang"))) {
                        returns.append("\n      <item id=\"" + rsKeys.getString("id" + key) + "\" lang=\"" + rsKeys.getString("lang") + "\" term=\"" + rsKeys.getString(key + "term") + "\" />");
                    }
                }

                returns.append("\n    </keytable>");
            }

            returns.append("\n  </keytables>");


            returns.append("\n</gridcms>");

            stmt.close();

        } catch (SQLException e) {
            // The returned text then stops where the failure happened, without the closing tags.
            Logger logger = Util.getLogger(getClass().getName());
            logger.log(Level.WARNING, "SQL error using: " + sql.toString() + "\n                    " + e.getMessage());
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, e.getMessage());
                }
            }
        }

        return returns.toString();
    }

    /**
     * Turns subelement table tdta<subelementName> into element table tdtaEle<newName>. Each row
     * gets a fresh id from the idelement sequence, and its old idelement, the parent element, is
     * kept as idelementalt. The Lng table is copied and relinked, and the old tables are dropped.
     * The method then creates master rows in tdtaElement and tdtaElementLng and adds a relation
     * from each parent to its new element. It needs the elementtype, idworkflowstatus and
     * relationcode columns that updateDatabase adds.
     */
    public void convertSubelement(String subelementName, String newName, String relationName) throws SQLException {

        Statement stmt = conn.createStatement();

        try {
            // The two table copies call stmt.executeUpdate directly, unlike the other steps, so a
            // failure reaches the catch below instead of being logged and passed over.
            stmt.executeUpdate("CREATE TABLE tdtaEle" + newName + " AS SELECT nextval('idelement') AS idelementneu,* FROM tdta" + subelementName);
            executeUpdate(stmt, "ALTER TABLE tdtaEle" + newName + " RENAME idelement TO idelementalt");
            executeUpdate(stmt, "ALTER TABLE tdtaEle" + newName + " RENAME idelementneu TO idelement");
            executeUpdate(stmt, "ALTER TABLE tdtaEle" + newName + " ADD PRIMARY KEY(idElement)");

            stmt.executeUpdate("CREATE TABLE tdtaEle" + newName + "Lng AS SELECT * FROM tdta" + subelementName + "Lng");
        } catch (SQLException ex) {
            // Without both copies the old tables must stay, so only this subelement is skipped.
            Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, ex.getMessage());
            stmt.close();
            return;
        }
        // The copied Lng rows still carry the old idelement; matching them by id<subelementName>
        // replaces it with the new element id, so the key (idElement, lang) can be added next.
        executeUpdate(stmt, "UPDATE tdtaEle" + newName + "Lng SET idelement = tdtaEle" + newName + ".idElement FROM tdtaEle" + newName + " WHERE tdtaEle" + newName + ".id" + subelementName + "=tdtaEle" + newName + "Lng.id" + subelementName);
        executeUpdate(stmt, "ALTER TABLE tdtaEle" + newName + "Lng ADD PRIMARY KEY(idElement,lang)");


        // Reached only when both copies exist, so no subelement data is lost by dropping the old
        // tables.
        executeUpdate(stmt, "DROP TABLE tdta" + subelementName + "Lng");
        executeUpdate(stmt, "DROP TABLE tdta" + subelementName);

        // create masterelements
        executeUpdate(stmt, "INSERT INTO tdtaElement(idelement,metamasterlang,metaowner,metacreator,metanews,idreadaccess,idwriteaccess,sort,deleted,mainid,currentview,currentedit,elementtype,idworkflowstatus) SELECT o.idelement,'de',e.metaowner,e.metacreator,'f',e.idreadaccess,e.idwriteaccess,1,e.deleted,o.idelement,'t','t','" + newName + "',e.idworkflowstatus FROM tdtaEle" + newName + " AS o INNER JOIN tdtaElement AS e ON (o.idelementalt=e.idelement) ");
        // Adds one German text row per new element, with a placeholder title, an empty summary and
        // both timestamps set to now.
        executeUpdate(stmt, "INSERT INTO tdtaElementLng(idelement,lang,title,summary,metatranslator,metacreated,metalastedit) SELECT o.idelement,'de','(neu)','',2,now(),now() FROM tdtaEle" + newName + " AS o ");

        // create relations
        executeUpdate(stmt, "INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT idElementAlt,idElement,'" + relationName + "' FROM tdtaEle" + newName);

        stmt.close();
    }

    /**
     * Writes one skeleton class, <Name>Element.java, per code in elementCodes, so attributesToXml
     * must run first. Each class extends CmsElement and returns empty strings from getSummary and
     * getTitle; FileWriter overwrites any existing file.
     */
    public void createClassFile(String packageName, File fileDirectory) {

        for (String element : elementCodes) {

            StringBuilder body = new StringBuilder();
            // Same naming rule as the class attribute in the XML: "address" becomes
            // "AddressElement".
            String elementNameClean = element.substring(0, 1).toUpperCase() + element.substring(1).toLowerCase();
            String elementName = elementNameClean + "Element";

            body.append("package ").append(packageName).append(";\n").append("\n");
            body.append("import at.grid.cms.element.CmsElement;\n").append("\n");

            body.append("/**\n");
            body.append(" * " + elementNameClean + " element\n");
            body.append(" * @author jdoe\n");
            body.append(" */\n");
            body.append("public class " + elementName + " extends CmsElement {\n").append("\n");

            body.append("  // =====================================================================\n");
            body.append("  // SUMMARY AND TITLE\n");
            body.append("  // =====================================================================\n");
            body.append("  /**\n");
            body.append("   * Get the summary for the element\n");
            body.append("   * @return\n");
            body.append("   */\n");
            body.append("  @Override\n");
            body.append("  public String getSummary() {\n");
            body.append("    return \"\";\n");
            body.append("  }\n").append("\n");
            body.append("  /**\n");
            body.append("   * Get the title for the element\n");
            body.append("   * @return\n");
            body.append("   */\n");
            body.append("  @Override\n");
            body.append("  public String getTitle() {\n");
            body.append("    return \"\";\n");
            body.append("  }\n");

            body.append("  // =====================================================================\n");
            body.append("  // TRIGGER\n");
            body.append("  // =====================================================================\n");
            body.append("  // =====================================================================\n");
            body.append("  // PRIVATE METHODS\n");
            body.append("  // =====================================================================\n");
            body.append("}\n");

            try {

                // A write failure is logged, and the loop continues with the next element.
                FileWriter classWriter = new FileWriter(new File(fileDirectory, elementName + ".java"));
                classWriter.write(body.toString());
                classWriter.close();
            } catch (IOException ex) {
                Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Writes the XML as UTF-8 to match its declaration, then stores the bundle that the XML build
     * filled. The bundle must be written after the XML, because the XML build is what fills
     * bundleProperties.
     */
    public void generateElementXml(File xmlFile, File bundleFile, String confPackage) throws IOException {

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), Charset.forName("UTF-8")));
        // Class attributes are written only when a package name is given.
        writer.write(attributesToXml(confPackage, confPackage != null));
        writer.close();

        FileWriter bundleWriter = new FileWriter(bundleFile);
        // Properties.store writes the given comment and a timestamp line before the entries.
        bundleProperties.store(bundleWriter, "Created from IRMI database");
        bundleWriter.close();

        System.out.println("XML and ResourceBundle generated");
    }

    /**
     * Update the database schema to the new element structure and remove the old attribute tables
     *
     * @throws SQLException
     */
    public void updateDatabase() throws SQLException {

        // Every step goes through executeUpdate, so a failed step is logged and the rest still
        // run; a repeated run logs errors for steps that already took effect.
        Statement stmt = conn.createStatement();

        // update tables		
        executeUpdate(stmt, "ALTER TABLE tdtaElementLng RENAME abstract TO summary");
        // Each new column is filled from the old data before the source column is dropped.
        // Reversing these steps would lose the element type and workflow status.
        executeUpdate(stmt, "ALTER TABLE tdtaElement ADD elementtype VARCHAR(100)");
        executeUpdate(stmt, "UPDATE tdtaElement SET elementtype = tkeyElementtype.elementtypecode FROM tkeyElementtype WHERE tkeyElementtype.idElementtype = tdtaElement.idElementtype");
        executeUpdate(stmt, "ALTER TABLE tdtaElement DROP idElementtype");
        executeUpdate(stmt, "ALTER TABLE tdtaElement ADD idworkflowstatus BIGINT");
        executeUpdate(stmt, "UPDATE tdtaElement SET idworkflowstatus = tdtaElementLng.idstatus FROM tdtaElementLng WHERE tdtaElementLng.idElement=tdtaElement.idElement");
        executeUpdate(stmt, "ALTER TABLE tdtaElementLng DROP idstatus");

        // relationcode is filled from the relation type term here, before idrelationtype is
        // dropped further down.
        executeUpdate(stmt, "ALTER TABLE tdtaRelation ADD relationcode VARCHAR(100)");
        executeUpdate(stmt, "ALTER TABLE tdtaRelation ADD orderfrom INT");
        executeUpdate(stmt, "ALTER TABLE tdtaRelation ADD orderto INT");
        executeUpdate(stmt, "UPDATE tdtaRelation  SET relationcode = tkeyRelationtype.relationtypeterm FROM tkeyRelationtype WHERE tkeyRelationtype.idRelationtype = tdtaRelation.idRelationtype");

        executeUpdate(stmt, "ALTER TABLE tdtaUser ADD loginip VARCHAR(50)");

        executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER COLUMN metaowner DROP NOT NULL");
        executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER COLUMN metacreator DROP NOT NULL");
        executeUpdate(stmt, "ALTER TABLE tdtaelementlng ALTER COLUMN metatranslator DROP NOT NULL");

        executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP idrelationtype CASCADE ");
        executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP idrelation CASCADE ");

        executeUpdate(stmt, "ALTER TABLE tdtaelement DROP CONSTRAINT \"$1\";");
        executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER metaowner DROP not null;");
        executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER metacreator DROP not null;");

        // Records schema version 6; on a rerun the insert fails on the primary key and is only
        // logged.
        executeUpdate(stmt, "CREATE TABLE cms_config (version INTEGER, datetime TIMESTAMP, PRIMARY KEY(version));");
        executeUpdate(stmt, "INSERT INTO cms_config (version,datetime) VALUES (6,now())");


        // remove old tables
        executeUpdate(stmt, "DROP TABLE tkeyRelationtypeSpec CASCADE ");

        // Drops the attribute, relation-type and element-type tables that attributesToXml and
        // getAttributeXml read, which is why the export has to come first.
        executeUpdate(stmt, "DROP TABLE tdtarelationatt CASCADE ");
        executeUpdate(stmt, "DROP TABLE tdtaAttributeRelLng CASCADE ");
        executeUpdate(stmt, "DROP TABLE tdtaAttributeRel CASCADE ");

        executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP confirm ");
        executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP confirminverse ");


        executeUpdate(stmt, "DROP TABLE tdtaattributeLng CASCADE");
        executeUpdate(stmt, "DROP TABLE tdtaattribute CASCADE");

        executeUpdate(stmt, "DROP TABLE tdtaattributesubLng CASCADE");
        executeUpdate(stmt, "DROP TABLE tdtaattributesub CASCADE ");

        executeUpdate(stmt, "DROP TABLE tkeyoccurence CASCADE ");
        executeUpdate(stmt, "DROP TABLE tkeyrelationtype CASCADE ");
        executeUpdate(stmt, "DROP TABLE tkeyattributetype CASCADE ");

        // The element type key table is dropped only after its codes were copied into
        // tdtaElement.elementtype above.
        executeUpdate(stmt, "DROP TABLE tkeyelementtype CASCADE ");
        executeUpdate(stmt, "DROP TABLE tkeyelementtypeLng CASCADE ");

        stmt.close();
    }

}
