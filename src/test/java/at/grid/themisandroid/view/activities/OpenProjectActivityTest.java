/*
 * Starts the project list activity under Robolectric on a reset app with a full licence, and
 * checks how it lists project folders, sorts them, creates and opens new projects, adds folders
 * through the folder chooser, imports .themis archives, deletes projects, offers demo projects,
 * and handles its menu entries. Project folders are made on disk with a statistics file that
 * carries the last access time. Archives are built by opening a real project, exporting one
 * observation and closing it again. Opening is checked by waiting for MainActivity to be started
 * and then comparing the app's open project folder. Each test closes the open project afterwards,
 * so the next test starts with none open.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.APP;
import static at.grid.themisandroid.AppTestSupport.STORAGE;
import static at.grid.themisandroid.AppTestSupport.choose;
import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.dialog;
import static at.grid.themisandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.BuildConfig;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectLoader;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.view.wrappers.ProjectItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The project list, started behind the licence check: its order, new projects, folders, archives,
 * deleting, demo projects and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenProjectActivityTest {

    /**
     * Projects placed in this folder are listed without adding a folder first.
     */
    private static final File THEMIS = new File(STORAGE, "THEMIS");

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.licence(ThemisLicense.FULL);
    }

    @After
    public void tearDown() {
        // waitFor is called with a condition that is already true only for the waiting it does
        // before returning, after which any project a test opened is closed.
        waitFor(() -> true);
        APP.closeProject();
    }

    private static OpenProjectActivity start() {
        // The activity is created, started and resumed in one go through setup().
        OpenProjectActivity activity = Robolectric.buildActivity(OpenProjectActivity.class).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /** A project folder as the list finds it, last opened at the given time. */
    private static File project(File folder, String name, String lastAccess) throws IOException {
        File project = new File(folder, name);
        new File(project, "data").mkdirs();
        new File(project, "db").mkdirs();
        Files.write(new File(project, "statistics.properties").toPath(),
                ("access.last=" + lastAccess + "\ncount.plans=2\n").getBytes(StandardCharsets.ISO_8859_1));
        return project;
    }

    /**
     * The names are the first lines of the project items, in the loader's current order.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (ProjectItem item : ProjectLoader.getInstance().getProjects()) {
            names.add(item.getFirstLine());
        }
        return names;
    }

    private static View row(OpenProjectActivity activity, int index) {
        RecyclerView list = AppTestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The view holder is null, and this throws, if the row at that index has not been laid
        // out.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void theListShowsTheProjectsNewestFirstOrByName() throws Exception {
        // Beta was opened in 2021 and Alpha in 2020, while Gamma has no access time, so newest
        // first gives Beta, Alpha, Gamma.
        project(THEMIS, "Alpha", "01.02.2020 10:00:00");
        project(THEMIS, "Beta", "01.02.2021 10:00:00");
        project(THEMIS, "Gamma", "");
        OpenProjectActivity activity = start();
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), names());
        assertEquals(3, activity.projectsScreen.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_sort_projects);
        // Choosing option 0 stores 0 under "sort_projects" (the 1 is only the default read back
        // when nothing is stored) and switches to sorting by name.
        choose(dialog(activity.getString(R.string.sort_projects)), 0);
        assertEquals(0, LocalSettings.getInstance().getIntPrefByKey("sort_projects", 1));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names());
    }

    /** Fills the new-project dialog and confirms it. */
    private static void create(OpenProjectActivity activity, String title, String customer, String filename) {
        // The new-project button opens a dialog with title, customer and file-name fields.
        activity.findViewById(R.id.fab_new).performClick();
        AlertDialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.project_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.customer)).setText(customer);
        ((TextView) dialog.findViewById(R.id.project_filename)).setText(filename);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void opened(OpenProjectActivity activity, File project) {
        // The wait ends as soon as any activity has been started. The checks after it confirm that
        // it is the main screen and that the expected folder is open.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(APP.isProjectOpen());
        assertEquals(project, APP.getProject().getProjectFolder());
    }

    @Test
    public void aNewProjectIsCreatedInTheChosenFolderListedAndOpened() {
        OpenProjectActivity activity = start();
        create(activity, "Neubau", "Bauherr", "Neubau");
        // The file name becomes the folder directly under STORAGE, so "Neubau" gives
        // STORAGE/Neubau.
        opened(activity, new File(STORAGE, "Neubau"));
        CmsProject project = APP.getProject().getProjectElement();
        assertEquals("Neubau", project.getAttributeValue("projecttitle"));
        assertEquals("Bauherr", project.getAttributeValue("customer"));
        // STORAGE is added to the saved project folders, which is how the new project appears in
        // the list.
        assertTrue(LocalSettings.getInstance().getStringSetPrefByKey("project_folders").contains(STORAGE.getPath()));
        assertTrue(names().contains("Neubau"));
    }

    @Test
    public void aNewProjectNeedsAFileNameThatIsNotTaken() throws Exception {
        project(STORAGE, "Alt", "01.02.2020 10:00:00");
        OpenProjectActivity activity = start();
        // An empty file name is refused with the project_title_empty snackbar.
        create(activity, "Alt", "", "");
        AppTestSupport.snackbar(activity, activity.getString(R.string.project_title_empty));
        // "Alt" already exists as a folder in STORAGE, so this name is refused too.
        create(activity, "Alt", "", "Alt");
        AppTestSupport.snackbar(activity, activity.getString(R.string.name_already_exists));
        assertFalse(APP.isProjectOpen());
    }

    @Test
    public void aProjectIsDeletedAfterTheQuestion() throws Exception {
        File old = project(THEMIS, "Alt", "01.02.2020 10:00:00");
        // A one-byte file with the project's name and the .themis extension is made next to the
        // project folder.
        File archive = Files.write(new File(THEMIS, "Alt.themis").toPath(), new byte[]{1}).toFile();
        OpenProjectActivity activity = start();
        // Row 0 is the only listed project, "Alt".
        row(activity, 0).performLongClick();
        click(dialog("Alt"), DialogInterface.BUTTON_POSITIVE);
        // Confirming removes both the folder and the archive of the same name.
        waitFor(() -> !old.exists() && !archive.exists());
        assertTrue(names().isEmpty());
    }

    /** The folder chooser: opens the entries of the path one after the other. */
    private static void browse(String... path) {
        // The chooser's list is searched from the top for each entry. An entry that is missing
        // runs the search past the end, where it fails rather than asserting.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (String entry : path) {
            int row = 0;
            while (!entry.equals(list.getItemAtPosition(row))) {
                row++;
            }
            // A click on the row's view is simulated, with the row index used as both the position
            // and the id.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            // Each click loads the next folder level before the next entry is looked for.
            waitFor(() -> true);
        }
    }

    /** Adds a folder: the volume, then the folder's entries down to a project in it. */
    private static void addFolder(OpenProjectActivity activity, String... path) {
        activity.findViewById(R.id.fab).performClick();
        // Option 0 of the location dialog is the storage volume, whose folders browse then walks.
        choose(dialog(activity.getString(R.string.choose_location)), 0);
        browse(path);
    }

    @Test
    public void aFolderIsAddedByChoosingAProjectInIt() throws Exception {
        File folder = new File(STORAGE, "Baustellen");
        project(folder, "Brücke", "01.02.2020 10:00:00");
        OpenProjectActivity activity = start();
        // Choosing the project "Brücke" inside "Baustellen" adds the enclosing folder, not the
        // project itself.
        addFolder(activity, "Baustellen", "Brücke");
        waitFor(() -> names().contains("Brücke"));
        LocalSettings settings = LocalSettings.getInstance();
        assertTrue(settings.getStringSetPrefByKey("project_folders").contains(folder.getPath()));
        // The last folder visited is remembered under a key made of "last_local_path_" and the
        // volume's path.
        assertEquals(folder.getPath(), settings.getStringPrefByKey("last_local_path_" + STORAGE.getPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A project with an observation, exported into a .themis archive; afterwards the title changes. */
    private static UUID archive(File project, File zip) throws Exception {
        // A real project is created here, so the export runs on stored elements.
        ThemisProject source = APP.createProject(project, null, false);
        CmsLocation location = source.createLocation(0);
        location.setAttributeValue("title", "Tür");
        assertTrue(location.save());
        CmsObservation observation = source.createObservation(
                (CmsLocation) source.loadElement(location.getId(), source.getUser()));
        observation.setAttributeValue("title", "klemmt");
        assertTrue(observation.save());
        // Only the observation's id is passed for export. The boolean flags and the nulls are
        // given as shown.
        source.saveElementsAsZip(new ArrayList<>(Arrays.asList(observation.getId())), null, zip,
                false, false, true, true, false, null);
        // The title is changed after the export, so a later "klemmt" proves the archived state was
        // imported, not the current one.
        observation.setAttributeValue("title", "repariert");
        assertTrue(observation.save());
        APP.closeProject();
        // The observation is found again by UUID in whichever project imports it.
        return observation.getUUID();
    }

    private static String title(UUID observation) {
        // The open project must hold exactly one observation, the imported one.
        assertEquals(1, APP.getProject().getObservationCount());
        return ((CmsObservation) APP.getProject().loadElement(observation, APP.getProject().getUser())).getTitle();
    }

    @Test
    public void anArchiveIsImportedIntoANewProject() throws Exception {
        UUID observation = archive(new File(STORAGE, "Quelle"), new File(STORAGE, "Baustelle.themis"));
        OpenProjectActivity activity = start();
        addFolder(activity, "Baustelle.themis");
        AlertDialog dialog = dialog();
        // For an archive the new-project dialog hides the title field and asks only for a file
        // name.
        assertEquals(View.GONE, dialog.findViewById(R.id.project_title).getVisibility());
        ((TextView) dialog.findViewById(R.id.project_filename)).setText("Import");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The file name "Import" gives STORAGE/Import as the new project's folder.
        opened(activity, new File(STORAGE, "Import"));
        assertEquals("klemmt", title(observation));
    }

    @Test
    public void anArchiveIsImportedIntoTheProjectItCameFrom() throws Exception {
        UUID observation = archive(new File(THEMIS, "Quelle"), new File(STORAGE, "Quelle.themis"));
        OpenProjectActivity activity = start();
        addFolder(activity, "Quelle.themis");
        // Option 1 of the import_into dialog picks the project the archive came from, here
        // THEMIS/Quelle.
        choose(dialog(activity.getString(R.string.import_into)), 1);
        opened(activity, new File(THEMIS, "Quelle"));
        // The title is "klemmt" again, so the archive's version replaced "repariert" in the source
        // project.
        assertEquals("klemmt", title(observation));
    }

    @Test
    public void theArchiveTheAppIsOpenedWithBecomesAProject() throws Exception {
        File zip = new File(STORAGE, "Download/Site.themis");
        zip.getParentFile().mkdirs();
        UUID observation = archive(new File(STORAGE, "Quelle"), zip);
        OpenProjectActivity activity = Robolectric.buildActivity(OpenProjectActivity.class,
                new Intent().putExtra("archive_path", Uri.fromFile(zip))).setup().get();
        // The project is made next to the archive and named after it without ".themis", so
        // Download/Site.themis gives Download/Site.
        opened(activity, new File(STORAGE, "Download/Site"));
        assertEquals("klemmt", title(observation));
    }

    @Test
    public void aDemoProjectIsChosenAndOpened() {
        // Demo projects are folders in the app's external "demo_projects" directory.
        File demo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("demo_projects"), "Demo");
        APP.createProject(demo, null, false).getProjectElement().setAttributeValue("projecttitle", "Musterhaus");
        APP.getProject().getProjectElement().save();
        APP.closeProject();
        OpenProjectActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_demo_projects);
        AlertDialog chooser = dialog(activity.getString(R.string.choose_demo_project));
        // The chooser lists a demo by its project title "Musterhaus", not by its folder name
        // "Demo".
        assertTrue(AppTestSupport.shows(chooser.getListView(), "Musterhaus"));
        choose(chooser, 0);
        opened(activity, demo);
    }

    @Test
    public void theLanguageChangesTheAppsTexts() {
        OpenProjectActivity activity = start();
        // English is chosen first and German last, so the strings checked at the end are the
        // German ones.
        for (String language : new String[]{"English", "Deutsch"}) {
            shadowOf(activity).clickMenuItem(R.id.action_change_language);
            AlertDialog chooser = dialog(activity.getString(R.string.choose_language));
            ListView list = chooser.getListView();
            int row = 0;
            // The language's row is found by its shown text, because the list order is not fixed
            // by this test.
            while (!AppTestSupport.shows(list.getAdapter().getView(row, null, list), language)) {
                row++;
            }
            choose(chooser, row);
            // The choice is saved as the language name itself.
            assertEquals(language, LocalSettings.getInstance().getPrefLanguage());
        }
        assertEquals("Sprache wählen", activity.getString(R.string.choose_language));
    }

    @Test
    public void homepageAboutWhatsNewAndSendingTheLogs() throws Exception {
        OpenProjectActivity activity = start();
        // A tap on the backdrop opens the homepage address from the string resources.
        activity.findViewById(R.id.backdrop).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.homepage)), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The long version is version_name and BUILD_TIME joined by one space.
        assertEquals(activity.getString(R.string.version_name) + " " + BuildConfig.BUILD_TIME,
                AppTestSupport.text(dialog(), R.id.version_long));
        dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_whats_new);
        assertTrue(AppTestSupport.shows(dialog().findViewById(R.id.container), "Fehlerbehebungen und Verbesserungen"));
        dialog().dismiss();

        File logs = activity.getExternalFilesDir("logs");
        // A log file is written under the app's external "logs" directory for the send action to
        // pick up.
        Files.write(new File(logs, "logcat_5.txt").toPath(), "Fehler beim Speichern".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.action_send_logs);
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser intent does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.error_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is a merged log file, read through the path of its Uri.
        File merged = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(merged.toPath()), StandardCharsets.UTF_8).contains("Fehler beim Speichern"));
        // After sending, the single log file no longer exists.
        assertFalse(new File(logs, "logcat_5.txt").exists());
    }
}
