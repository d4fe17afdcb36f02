/*
 * Runs the search classes over three persons made before each test, one of them trashed: the SQL
 * search with free text and attribute conditions, the basic search, a web search driven by request
 * parameters, its output as Excel and PDF, the PDF of single elements with comments, and the older
 * search core with its HTML output. Each test starts its own application with both exports
 * switched on, and results are compared by the names they list.
 */
package at.grid.cms.search;

import static org.junit.Assert.*;

import at.grid.cms.CmsApplication;
import at.grid.cms.CmsTests;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementPdfExport;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.depricated.CmsSearchCore;
import at.grid.cms.search.output.PdfSearchResult;
import at.grid.cms.search.output.XlsSearchResult;
import at.grid.cms.servlet.CmsRequest;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmsApplication app;
    private CmsUser admin;
    private CmsElement anna;

    /** The list of persons that a web application shows. */
    public static class PersonList extends AbstractWebSearch {
        public PersonList(CmsApplication app, CmsUser user) {
            super(app, user);
        }

        @Override
        protected String getElementType() {
            return "person";
        }

        @Override
        protected String getSelectAttributes() {
            return "name,age";
        }
    }

    /**
     * Each person gets a notes text made from its name, which the element PDF is checked for; the
     * result of save is not checked here.
     */
    private CmsElement person(String name, int age) {
        CmsElement person = app.createElement("person", admin);
        person.setAttributeValue("name", name);
        person.setAttributeValue("age", "" + age);
        person.setAttributeValue("notes", name + " notes");
        person.save();
        return person;
    }

    /**
     * Reads the personname column and falls back to name, so it fits results with either column
     * naming.
     */
    private static List<String> names(List<DataRecord> records) {
        List<String> names = new ArrayList<String>();
        for (DataRecord record : records) {
            names.add(record.getString("personname", record.getString("name")));
        }
        return names;
    }

    private static CmsRequest request(String... parameters) {
        return new CmsRequest(CmsTests.request("/persons", parameters));
    }

    /**
     * Text of every page, which PdfReader counts from 1.
     */
    private static String pdfText(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return text.toString();
    }

    @Before
    public void persons() {
        // Both exports are switched on, which the download links of the web search depend on.
        app = CmsTests.start(tmp.getRoot(), "web.export.xls", "true", "web.export.pdf", "true");
        admin = app.getAdminUser();
        anna = person("Anna", 33);
        person("Bert", 41);
        // Carl is trashed, and none of the results below list him.
        person("Carl", 27).moveToTrash();
    }

    @Test
    public void sqlAndBasicSearch() {
        CmsSqlSearch search = new CmsSqlSearch(app, admin);
        search.setElementtypes("person");
        search.addSelectAllAttributes("person");
        search.addWhereFreetext("Bert");
        assertEquals(List.of("Bert"), names(search.search().getResult()));

        search = new CmsSqlSearch(app, admin);
        search.setElementtypes("person");
        search.addSelectAllAttributes("person");
        // Age above 30 leaves Bert (41) and Anna (33), sorted by age descending.
        search.addWhereAttribute(app.getDefaultElement("person").getAttribute("age"), ">", "30");
        search.setSort("personage DESC");
        assertEquals(List.of("Bert", "Anna"), names(search.search().getResult()));

        search = new CmsSqlSearch(app, admin);
        search.setElementtypes("person");
        search.addSelectAllAttributes("person");
        // The * of b* matches any rest and the match ignores case, so Bert drops out and Anna
        // remains.
        search.addWhereAttribute(app.getDefaultElement("person").getAttribute("name"), "not like", "b*");
        assertEquals(List.of("Anna"), names(search.search().getResult()));

        CmsBasicSearch basic = new CmsBasicSearch(app, admin, "person");
        basic.addSelectMeta();
        basic.setSort("meta_title");
        // The basic search sorts by the meta title and lists element titles.
        assertEquals("[Anna, Bert]", basic.getBasicElementContainer().toString());
    }

    @Test
    public void webSearchFollowsItsUrlParameters() {
        PersonList list = new PersonList(app, admin);
        // runsearch searches and sorts by age descending; the result has the two columns name and
        // age.
        list.initialise(request("runsearch", "", "sort", "age", "sortdirection", "DESC"));
        assertTrue(list.didSearch());
        assertEquals(List.of("Bert", "Anna"), names(list.getResult()));
        assertEquals(2, list.getColumnCount());
        // resort sorts the last result again, now by name ascending.
        list.initialise(request("resort", "", "sort", "name", "sortdirection", "ASC"));
        assertEquals(List.of("Anna", "Bert"), names(list.getResult()));
        assertTrue(list.getDownloadLinks().contains("/export?exporttype=excel"));
        assertTrue(list.getDownloadLinks().contains("/export?exporttype=pdf"));
        // reset drops the result.
        list.initialise(request("reset", ""));
        assertTrue(list.isEmpty());
    }

    @Test
    public void webSearchRefusesResortBeforeSearchAndOddSortFields() {
        PersonList list = new PersonList(app, admin);
        // resort with no search before it reports an error and leaves the result empty.
        list.initialise(request("resort", "", "sort", "name"));
        assertTrue(list.hasErrors());
        assertTrue(list.isEmpty());
        // An unknown sort field and a direction other than ASC or DESC are replaced by meta_title
        // and ASC, and the search still runs.
        list.initialise(request("runsearch", "", "sort", "name;DELETE FROM tdtaelement", "sortdirection", "sideways"));
        assertEquals("meta_title", list.getSortfield());
        // sortdirection is a field read directly, since this test shares its package.
        assertEquals("ASC", list.sortdirection);
        assertEquals(List.of("Anna", "Bert"), names(list.getResult()));
    }

    @Test
    public void listGoesToExcelAndPdf() throws Exception {
        PersonList list = new PersonList(app, admin);
        list.initialise(request("runsearch", ""));
        // The first sheet holds the title and the rows, so all its cells are gathered as text.
        byte[] xls = new XlsSearchResult(list).getByteArrayOfExcel("Personen", "alle");
        List<String> cells = new ArrayList<String>();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.add(cell.toString());
                }
            }
        }
        assertTrue(cells.toString(), cells.contains("Personen") && cells.contains("Anna") && cells.contains("41"));

        // The PDF heading shows the title with the second argument in parentheses.
        String pdf = pdfText(new PdfSearchResult(list).getByteArrayOfPdf("Personen", "17.12.2026"));
        assertTrue(pdf, pdf.contains("Personen (17.12.2026)") && pdf.contains("Anna") && pdf.contains("Bert"));
    }

    @Test
    public void elementsGoToPdfWithTheirComments() throws Exception {
        // A comment stored for anna is printed in her PDF next to her notes.
        app.getDatastorage().insertComment("ruft an", admin, anna.getId());
        String pdf = pdfText(new CmsElementPdfExport(new String[] {"" + anna.getId()}, app, admin).getByteArrayOfPdf());
        assertTrue(pdf, pdf.contains("Anna notes") && pdf.contains("ruft an"));
    }

    @Test
    public void oldSearchShowsMarkupInAFieldAsText() {
        // A name with HTML markup, which the old search must escape.
        person("<b>Dora</b>", 50);
        // fetchResult is overridden so the old core works on a free-text SQL search for Dora.
        CmsSearchCore old = new CmsSearchCore(app, admin) {
            @Override
            protected SearchResult fetchResult() {
                CmsSqlSearch search = new CmsSqlSearch(app, admin);
                search.setElementtypes("person");
                search.addSelectAllAttributes("person");
                search.addWhereFreetext("Dora");
                return search.search();
            }
        };
        old.setTableCols("personname");
        old.search();
        // The markup shows escaped in a table cell, in a link of the list format and in a select
        // option.
        assertTrue(old.toHtml("cms"), old.toHtml("cms").contains("&lt;b&gt;Dora&lt;/b&gt;</td>"));
        old.setOutputFormat(CmsSearchCore.FORMAT_LIST);
        assertTrue(old.toHtml("cms"), old.toHtml("cms").contains("&lt;b&gt;Dora&lt;/b&gt;</a>"));
        assertTrue(old.toHtmlSelect("p", "p", "meta_id", "personname", false).contains("&lt;b&gt;Dora&lt;/b&gt;</option>"));
    }
}
