/*
 * Tests the attachments of an observation as edited in EditEleActivity, opened from the
 * observations list of the main screen. Each test creates a full-licence sample project and opens
 * it, first adding data through prepare where needed. It then adds photos, a voice recording or a
 * document in the editor. Saving hands the result back to the main screen, and the test reads the
 * observation from the open project to check what was stored. Tab 0 of the editor holds the files
 * and tab 1 the documents, which shows only once the documents attribute is switched on.
 */
package at.grid.themisandroid.view.activities.editele;

import static at.grid.themisandroid.AppTestSupport.texts;
import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.view.activities.ChooseDocumentActivity;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.UploadItemListActivity;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;

import com.github.chrisbanes.photoview.PhotoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Photos, voice notes and documents of an observation, edited from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    private AppTestSupport.Sample s;
    private MainActivity main;

    /** The editor of the first observation, opened from the main screen's list. */
    private EditEleActivity edit() {
        // Clicks row 0 of the observations tab, which opens the editor for the sample's first
        // observation.
        row(main, R.id.navigation_observations, 0).performClick();
        return started(main, EditEleActivity.class);
    }

    private static RecyclerView list(EditEleActivity edit, int tab) {
        // Collects the RecyclerViews inside the editor's pager and picks the one for the given
        // tab.
        return views(edit.findViewById(R.id.viewpager), RecyclerView.class).get(tab);
    }

    /** Saves the observation and hands it back to the main screen; its saved uploads. */
    private List<UploadItem> saved(EditEleActivity edit) {
        // Saves through the finish action and delivers the editor's result to the main screen,
        // then reloads the observation and returns the upload items of its "files" attribute.
        save(edit, R.id.action_finish);
        returnResult(edit, main);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        return ((CmsObservation) project.loadElement(s.first, project.getUser())).getUploadAttribute("files").getUploadItems();
    }

    /** Waits for the picture viewer's image (loaded in the background). */
    private static void shows(MyFullScreenDialogFragment viewer) {
        // The viewer loads its picture in the background; once the PhotoView has a drawable, the
        // image is shown.
        PhotoView photo = viewer.getView().findViewById(R.id.photo_view);
        AppTestSupport.waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void takesAndChoosesPhotosAndComments() throws Exception {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = open(s);
        EditEleActivity edit = edit();
        // Capturing through the camera fragment adds the first photo, at row 0 of the files list.
        fab(edit, R.string.take_picture);
        ((CameraViewFragment) edit.getSupportFragmentManager().findFragmentByTag("CAMERA_VIEW_FRAG"))
                .getView().findViewById(R.id.capture).performClick();
        settle();
        fab(edit, R.string.choose_images);
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        File image = AppTestSupport.image(new File(ThemisTestSupport.HOME, "riss.png"), 60, 40);
        // The picker answers with the URI of a 60x40 PNG, which becomes row 1 of the list.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        resume(edit);
        assertTrue(texts(list(edit, 0)).contains("riss.png"));

        // a long press comments the photo, a click shows it
        row(list(edit, 0), 1).performLongClick();
        settle();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(99)).setText("Riss in der Zarge");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(list(edit, 0), 1).performClick();
        settle();
        MyFullScreenDialogFragment viewer = (MyFullScreenDialogFragment) edit.getSupportFragmentManager().findFragmentByTag("full_screen_frag_tag");
        shows(viewer);
        // Back closes only the viewer: the editor must stay open.
        edit.onBackPressed();
        settle();
        assertFalse(viewer.isAdded());
        assertFalse(edit.isFinishing());

        // photos larger than the upload size are made smaller, the others are taken as they are
        ThemisApplication.getInstance().getSettings().setImageUploadSize(800);
        List<UploadItem> saved = saved(edit);
        assertEquals(2, saved.size());
        BufferedImage photo = ImageIO.read(saved.get(0).getFile());
        assertEquals(800, photo.getWidth());
        assertEquals(600, photo.getHeight());
        assertEquals(60, ImageIO.read(saved.get(1).getFile()).getWidth());
        // Camera photos are stored under a name of digit groups around "JPEG", ending in ".jpg".
        assertTrue(saved.get(0).getFilename().matches("\\d+_JPEG_\\d+_\\d+\\.jpg"));
        assertEquals("Riss in der Zarge", saved.get(1).getFileComment());

        // a saved photo is shown from the project's files
        edit = edit();
        row(list(edit, 0), 1).performClick();
        settle();
        viewer = (MyFullScreenDialogFragment) edit.getSupportFragmentManager().findFragmentByTag("full_screen_frag_tag");
        shows(viewer);
    }

    @Test
    public void recordsAndPlaysAVoiceNote() throws Exception {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = open(s);
        // the microphone hears one second
        int[] left = {88200};
        // Each read hands out at most the bytes that are left, so after 88200 bytes all further
        // reads return 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int read = Math.min(size, left[0]);
                left[0] -= read;
                return read;
            }
        });
        EditEleActivity edit = edit();
        fab(edit, R.string.record_audio);
        AlertDialog record = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing can be accepted before a recording exists.
        assertFalse(record.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        record.findViewById(R.id.btn_record).performClick();
        settle();
        record.findViewById(R.id.btn_stop).performClick();
        settle();
        File voice = edit.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles()[0];
        // Registers a 1000 ms duration for the recorded file so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        record.findViewById(R.id.btn_play).performClick();
        // While playing, recording is disabled; stopping the playback enables it again.
        assertFalse(record.findViewById(R.id.btn_record).isEnabled());
        record.findViewById(R.id.btn_stop).performClick();
        assertTrue(record.findViewById(R.id.btn_record).isEnabled());
        record.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        row(list(edit, 0), 0).performClick();
        Intent play = shadowOf(edit).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertEquals(voice.getPath(), play.getData().getPath());

        File saved = saved(edit).get(0).getFile();
        try (RandomAccessFile wav = new RandomAccessFile(saved, "r")) {
            // A WAV file is a 44-byte header plus the samples: 44 + 88200. The RIFF size at offset
            // 4 is the file length minus 8, that is 36 + 88200, and the data size is at offset 40.
            // Both are little-endian, so the big-endian reads are byte-reversed.
            assertEquals(44 + 88200, wav.length());
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            assertEquals(36 + 88200, Integer.reverseBytes(wav.readInt()));
            wav.seek(40);
            assertEquals(88200, Integer.reverseBytes(wav.readInt()));
        }
    }

    @Test
    public void removingTheOnlyDocumentIsSaved() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        // Before the project is opened, the first observation gets a document: an "info" element
        // holding a 50x70 image in its files.
        prepare(s, project -> {
            CmsElement first = project.loadElement(s.first, project.getUser());
            first.getRelationAttribute("infos").add(element(project, "info", "Wartungsvertrag", "files",
                    AppTestSupport.image(new File(ThemisTestSupport.HOME, "vertrag.png"), 50, 70)));
            assertTrue(first.save());
        });
        main = open(s);
        // Switches on the observation's documents attribute so that the editor shows the documents
        // tab, index 1.
        ThemisApplication.getInstance().getSettings().getObservationAttribute("documents").setUsed(true);
        EditEleActivity edit = edit();
        row(list(edit, 1), 0).performLongClick();
        settle();
        // The long press opens a menu whose "remove" entry takes the only document out of the
        // list.
        click(edit.findViewById(android.R.id.content), edit.getString(R.string.remove));
        assertEquals(0, list(edit, 1).getAdapter().getItemCount());
        saved(edit);

        // Reopening the project shows that the removal was saved, not only dropped from the list.
        reopen(s);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        assertEquals(0, project.loadElement(s.first, project.getUser()).getRelationAttribute("infos").size());
    }

    @Test
    public void attachesADocumentAndOpensItsFile() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        // A one-element array lets the lambda hand back the id of the document it creates.
        long[] info = new long[1];
        prepare(s, project -> info[0] = element(project, "info", "Wartungsvertrag", "files",
                AppTestSupport.image(new File(ThemisTestSupport.HOME, "vertrag.png"), 50, 70)).getId());
        main = open(s);
        ThemisApplication.getInstance().getSettings().getObservationAttribute("documents").setUsed(true);
        EditEleActivity edit = edit();
        fab(edit, R.string.title_activity_choose_document);
        ChooseDocumentActivity choose = started(edit, ChooseDocumentActivity.class);
        // Picks the only document from the chooser and returns it to the editor.
        row(views(choose.findViewById(R.id.fragment_container), RecyclerView.class).get(0), 0).performClick();
        returnResult(choose, edit);
        assertTrue(texts(list(edit, 1)).contains("Wartungsvertrag"));
        // the same document is not added twice
        fab(edit, R.string.title_activity_choose_document);
        choose = started(edit, ChooseDocumentActivity.class);
        row(views(choose.findViewById(R.id.fragment_container), RecyclerView.class).get(0), 0).performClick();
        returnResult(choose, edit);
        assertEquals(1, list(edit, 1).getAdapter().getItemCount());
        saved(edit);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        assertEquals(info[0], project.loadElement(s.first, project.getUser()).getRelationAttribute("infos").getFirstElementId());

        edit = edit();
        row(list(edit, 1), 0).performClick();
        // Clicking the document opens a list of its files, titled with the document's name.
        UploadItemListActivity files = Robolectric.buildActivity(UploadItemListActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Wartungsvertrag", files.getSupportActionBar().getTitle());
        row(views(files.findViewById(R.id.fragment_container), RecyclerView.class).get(0), 0).performClick();
        // Opening a file starts a chooser; the VIEW intent on the file sits in its EXTRA_INTENT.
        Intent view = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The stored file keeps its name "vertrag.png" behind a prefix ending in an underscore.
        assertTrue(view.getData().getPath().endsWith("_vertrag.png"));
    }
}
