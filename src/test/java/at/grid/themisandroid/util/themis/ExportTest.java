/*
 * Checks the three exports reachable from the drawer of a project opened with a full licence by
 * driving the real dialogs and then reading the written files back. Each test starts from the
 * sample project that open() creates and from the first storage's root, where every export is
 * written. drawer() fires a menu entry, chooseFolder() confirms the folder chooser, and
 * exportPdf() combines both with the export dialog's fields. text() turns a written PDF into one
 * string so the tests can look for report rows in it. The event is set straight on the project
 * before an export, because that choice decides whether the report and the event archive are
 * limited to one event.
 */
package at.grid.themisandroid.util.themis;

import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.draw;
import static at.grid.themisandroid.AppTestSupport.idle;
import static at.grid.themisandroid.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.view.PlanView;
import at.grid.themisandroid.view.activities.MainActivity;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Exports of an opened project: the PDF report (read back with iText) and the .themis archives of
 * the event or of everything (read back with the model's analyseZip).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Sample project made fresh for each test; its event id is used by selectEvent().
     */
    private AppTestSupport.Sample s;
    private MainActivity main;
    /**
     * Root of the first storage volume. Each expected output file is built against it, so it must
     * match the folder the chooser opens in.
     */
    private File folder;

    @Before
    public void open() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
        // the folder chooser opens at the root of the first storage
        folder = VolumeHelper.getInstance().getVolume(0).file;
    }

    /**
     * performIdentifierAction runs the item's handler as a tap would. idle() then lets queued
     * main-looper work run, so the dialog or message the item opens is shown before the caller
     * looks for it.
     */
    private void drawer(int item) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Loads the sample event by id and makes it current, which limits the report and the event
     * archive to that event.
     */
    private void selectEvent() {
        ThemisApplication.getInstance().getProject().setCurrentEvent((CmsEvent) CmsUtils.loadElement(s.event));
    }

    /** Takes the folder the folder chooser shows (the storage's root). */
    private void chooseFolder() {
        // The folder chooser is taken to be the dialog opened most recently, so this must follow
        // directly on the step that opened it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_select).performClick();
        idle();
    }

    /**
     * iText numbers pages from 1, so the loop runs from 1 up to getNumberOfPages inclusive. Page
     * texts are joined without a separator, so a searched string may run across a page break.
     */
    private static String text(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        }
        // Closes the reader so the file is released before the test reads more files or checks
        // more results.
        reader.close();
        return text.toString();
    }

    /**
     * Fills the report dialog, picks the folder, and confirms. With the number switch on, the
     * protocol number goes into the file name: name "Protokoll" with number "7/2" is expected as
     * "Protokoll_7-2.pdf". The returned path is not checked here, so a missing file only fails
     * later in text().
     */
    private File exportPdf(String name, boolean withPlan) {
        drawer(R.id.nav_export_pdf);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.export_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.protocol_number)).setText("7/2");
        ((TextView) dialog.findViewById(R.id.protocol_author)).setText("Huber");
        ((SwitchCompat) dialog.findViewById(R.id.switch_add_number)).setChecked(true);
        ((SwitchCompat) dialog.findViewById(R.id.switch_with_plans)).setChecked(withPlan);
        // The folder must be chosen before the positive button, because the export writes into
        // that folder.
        dialog.findViewById(R.id.btn_project_folder).performClick();
        idle();
        chooseFolder();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Expected name: the export name, then the protocol number with "/" written as "-", then
        // ".pdf".
        return new File(folder, name + "_7-2.pdf");
    }

    @Test
    public void theReportListsTheEventsObservations() throws Exception {
        selectEvent();
        // The plan switch is off, so only the report PDF is checked here.
        File pdf = exportPdf("Protokoll", false);
        String text = text(pdf);
        assertTrue(text, text.contains("Projekt:"));
        assertTrue(text, text.contains("Ereignis: Begehung"));
        assertTrue(text, text.contains("Verfasser: Huber"));
        // the rows: number, location / plan, the observation's attributes, dates, status
        assertTrue(text, text.contains("1.1 Tür / Erdgeschoss"));
        assertTrue(text, text.contains("1.2 Tür / Erdgeschoss"));
        assertTrue(text, text.contains("Typ:   Mangel"));
        assertTrue(text, text.contains("offen"));
        // The message shown after the export must name the absolute path of the written PDF.
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.exported_to, pdf.getAbsolutePath())));
        // the report's search for open defects leaves the lists' filter as it was
        main.findViewById(R.id.navigation_observations).performClick();
        idle();
        // Both sample observations are still listed, so the report's open-defects search did not
        // change the list filter.
        assertEquals("2 observations", main.getSupportActionBar().getSubtitle());

        // the dialog offers the values used last
        drawer(R.id.nav_export_pdf);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Huber", ((TextView) dialog.findViewById(R.id.protocol_author)).getText().toString());
        assertEquals("Protokoll", ((TextView) dialog.findViewById(R.id.export_name)).getText().toString());
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.switch_add_number)).isChecked());
    }

    /**
     * With no event set, the report must have no "Ereignis:" line. The plan open on screen goes
     * into a separate plan PDF.
     */
    @Test
    public void withoutAnEventTheReportHasAllObservationsAndThePlanShownGoesAlong() throws Exception {
        // Opens the "Erdgeschoss" plan so a plan is on screen when the export runs.
        click(main.findViewById(R.id.fragment_container), "Erdgeschoss");
        PlanView plan = main.findViewById(R.id.attribute_plan_image);
        // Draws the plan view again until its image is ready; an export started earlier would have
        // no plan picture to include.
        AppTestSupport.waitFor(() -> {
            draw(plan);
            return plan.isReady();
        });
        File pdf = exportPdf("Bericht", true);
        String text = text(pdf);
        assertFalse(text, text.contains("Ereignis:"));
        assertTrue(text, text.contains("1.1 Tür / Erdgeschoss"));
        // With plans on, a second file gets the report's name plus "_plan.pdf"; it must hold
        // exactly one page.
        PdfReader planPdf = new PdfReader(new File(folder, "Bericht_7-2_plan.pdf").getAbsolutePath());
        assertEquals(1, planPdf.getNumberOfPages());
        planPdf.close();
    }

    @Test
    public void theEventOrEverythingIsExportedAsArchive() throws Exception {
        // With no event chosen, the event archive entry shows a message instead of opening the
        // folder chooser.
        drawer(R.id.nav_export_event_zip);
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.no_event_selected)));

        selectEvent();
        drawer(R.id.nav_export_event_zip);
        chooseFolder();
        // Only the start and the extension of the archive name are fixed, so the files are
        // filtered by those two; exactly one must match.
        File[] archives = folder.listFiles((dir, name) -> name.startsWith("Begehung") && name.endsWith(".themis"));
        assertEquals(1, archives.length);
        // analyseZip reads the archive's properties back: it must be marked as an event archive
        // and must count the two sample observations.
        Properties event = ThemisApplication.getInstance().getProject().analyseZip(archives[0]);
        assertEquals("true", event.getProperty("event"));
        assertEquals("2", event.getProperty("countobservation"));

        drawer(R.id.nav_export_all);
        chooseFolder();
        // The file name expected for the export of the whole project.
        File all = new File(folder, "(kein_Titel).themis");
        Properties everything = ThemisApplication.getInstance().getProject().analyseZip(all);
        assertEquals("2", everything.getProperty("countobservation"));
        // try-with-resources closes the zip. At least one entry name must start with "plan_", so
        // plan files are included in the archive.
        try (ZipFile zip = new ZipFile(all)) {
            assertTrue(Collections.list(zip.entries()).stream().anyMatch(e -> e.getName().startsWith("plan_")));
        }
    }
}
