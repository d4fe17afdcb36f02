package at.grid.themisandroid;

import static at.grid.themisandroid.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import com.flipboard.bottomsheet.BottomSheetLayout;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.view.MyFabSpeedDial;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.fragments.DialogFragment;
import at.grid.themisandroid.view.fragments.TemplateFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Additions to AppTestSupport for the editors: the sample project opened with its event
 * selected, activities started for a result and their results handed back.
 */
public final class EditorTestSupport {

    private static final Map<Activity, Integer> REQUESTS = new HashMap<>();

    private EditorTestSupport() {
    }

    /**
     * AppTestSupport.idle after a short pause, so that worker threads just asked for have started
     * (a thread not yet started counts as idle there).
     */
    public static void settle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** Runs the work on the closed sample project, opened through the model, and closes it again. */
    public static void prepare(AppTestSupport.Sample s, Consumer<ThemisProject> work) {
        ThemisProject project = ThemisApplication.getInstance().loadProject(s.folder, true, false, null);
        work.accept(project);
        project.closeAndWait();
    }

    /** A new element of the type with the title and the file uploaded into the attribute, saved. */
    public static CmsElement element(ThemisProject project, String type, String title, String attribute, File file) {
        CmsElement element = project.createElement(type);
        element.setAttributeValue("title", title);
        element.getUploadAttribute(attribute).addUpload(file);
        assertTrue(element.save());
        return element;
    }

    /** The sample project opened into the main screen, with its event as the current one. */
    public static MainActivity open(AppTestSupport.Sample s) {
        MainActivity main = AppTestSupport.open(s.folder);
        settle();
        while (shadowOf(main).getNextStartedActivityForResult() != null
                | shadowOf(main).getNextStartedActivity() != null) {
            // the start queues are shared; what opening the project started is done with
        }
        ThemisProject project = ThemisApplication.getInstance().getProject();
        project.setCurrentEvent((CmsEvent) project.loadElement(s.event, project.getUser()));
        return main;
    }

    /**
     * Closes the open project as the app does, then opens the sample project into a new main
     * screen, with its event as the current one.
     */
    public static MainActivity reopen(AppTestSupport.Sample s) {
        ProjectController.getInstance().destroy();
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the editors started is done with
        }
        return open(s);
    }

    /** The activity that from started last (for a result), created and resumed. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppTestSupport.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult next = started[0];
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next.intent).setup().get();
        REQUESTS.put(activity, next.requestCode);
        settle();
        return activity;
    }

    /** Hands the result of the finished child to the activity that started it, which resumes. */
    public static void returnResult(Activity child, Activity parent) {
        AppTestSupport.waitFor(child::isFinishing);
        shadowOf(parent).callOnActivityResult(REQUESTS.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        resume(parent);
    }

    /** Pauses and resumes the activity, which then runs the work its results queued. */
    public static void resume(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        settle();
    }

    /** Clicks the item of the options menu and lets the work it starts end. */
    public static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        settle();
    }

    /** Clicks the saving item of the options menu and waits until the activity has finished. */
    public static void save(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        AppTestSupport.waitFor(activity::isFinishing);
        settle();
    }

    /** Waits until the activity shows the text (e.g. in a message of a background task). */
    public static void shows(Activity activity, String text) {
        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** Chooses the item titled title (a string resource) in the activity's attachment speed dial. */
    public static void fab(Activity activity, int title) {
        MyFabSpeedDial dial = activity.findViewById(R.id.fab_attachment);
        dial.openMenu();
        click(dial, activity.getString(title));
    }

    /** The views of the type below the view, in layout order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The row of the list, once the list (filled in the background) has it. */
    public static View row(RecyclerView list, int index) {
        AppTestSupport.waitFor(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    /** The row of the main screen's list shown by the bottom navigation's item. */
    public static View row(MainActivity main, int screen, int index) {
        main.findViewById(screen).performClick();
        settle();
        return row((RecyclerView) main.findViewById(R.id.fragment_container).findViewById(R.id.recycler_view), index);
    }

    /** Chooses the item titled title in the main screen's action sheet for the row, long pressed. */
    public static void sheet(MainActivity main, View row, int title) {
        row.performLongClick();
        settle();
        click(((BottomSheetLayout) main.findViewById(R.id.bottom_sheet)).getSheetView(), main.getString(title));
    }

    /** Clicks the text view showing text below the view. */
    public static void click(View view, String text) {
        for (TextView candidate : views(view, TextView.class)) {
            if (text.contentEquals(candidate.getText())) {
                candidate.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** Chooses the entry showing text in a list below the view (e.g. of a dialog). */
    public static void item(View view, String text) {
        for (ListView list : views(view, ListView.class)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (AppTestSupport.texts(row).contains(text)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** The template chooser the activity shows. */
    public static TemplateFragment templates(AppCompatActivity activity) {
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CHOOSE_TEMPALTE_FRAGMENT");
        assertNotNull("no template chooser", dialog);
        return (TemplateFragment) dialog.getContent();
    }

    /** Chooses the row of the template chooser's list titled title. */
    public static void choose(TemplateFragment chooser, String title) {
        ListView list = chooser.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((DataRecord) list.getAdapter().getItem(i)).getString("meta_title"))) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no template " + title);
    }

    /** The text field labelled label below the view. */
    public static EditText field(View view, String label) {
        if (view instanceof TextInputLayout && label.equals(String.valueOf(((TextInputLayout) view).getHint()))) {
            return ((TextInputLayout) view).getEditText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
