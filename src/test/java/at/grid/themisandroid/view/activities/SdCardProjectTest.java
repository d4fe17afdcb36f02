/*
 * Covers a project on removable storage that the app has worked on in its own writable folder. The
 * test marks storage as removable and writes the card project with an old database marker. It also
 * writes the app's copy with a newer database and a lock file. It then opens the project list and
 * checks that the item carries the desktop icon. Pressing that item's button and confirming the
 * lock question must copy the newer database back onto the card. The app's copy and the marker
 * must be gone and the icon cleared.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.STORAGE;
import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.dialog;
import static at.grid.themisandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectLoader;
import at.grid.themisandroid.util.ProjectUtils;
import at.grid.themisandroid.view.wrappers.ProjectItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A device whose storage is a removable card: the app works on a copy of a card project's
 * database in its own folder and copies it back for the desktop program.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardProjectTest {

    /**
     * Creates the parent folders first so nested paths like "db/..." can be written; the content
     * is stored as UTF-8.
     */
    private static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theDatabaseOfACardProjectIsCopiedBackAfterTheQuestionAboutItsLock() throws Exception {
        AppTestSupport.reset();
        ShadowEnvironment.setExternalStorageRemovable(STORAGE, true);
        AppTestSupport.licence(ThemisLicense.FULL);
        File project = new File(STORAGE, "THEMIS/Halle");
        // Marker file next to the card database, holding "alt"; the test waits for it to be
        // deleted.
        File marker = write(new File(project, "db/themis.h2.db.android"), "alt");
        new File(project, "data").mkdirs();
        // The app's working copy sits under the writable base path, with the card project's whole
        // path appended after it.
        File copy = new File(STORAGE + ProjectUtils.BASE_PATH_WRITABLE + "/" + project);
        // The copy holds "neu", so reading the card database afterwards shows which side won.
        write(new File(copy, "db/themis.h2.db"), "neu");
        // A lock file in the copy is what makes the lock question appear when the button is
        // pressed.
        write(new File(copy, "db/themis.lock.db"), "lock");

        OpenProjectActivity activity = Robolectric.buildActivity(OpenProjectActivity.class).setup().get();
        waitFor(() -> true);
        ProjectItem item = ProjectLoader.getInstance().getProjects().get(0);
        // An item whose database still has to be copied back shows the desktop icon on its button.
        assertEquals(R.drawable.ic_desktop_windows_black_24dp, item.getBtnIcon());
        RecyclerView list = AppTestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn).performClick();
        // Confirming the lock question starts the copy back.
        click(dialog(activity.getString(R.string.lock_file_exists_title)), DialogInterface.BUTTON_POSITIVE);
        // Copying back is finished once both the working copy and the marker have been removed.
        waitFor(() -> !copy.exists() && !marker.exists());
        assertEquals("neu", read(new File(project, "db/themis.h2.db")));
        // After the copy back the item has no button icon, recorded as -1.
        assertEquals(-1, item.getBtnIcon());
    }
}
