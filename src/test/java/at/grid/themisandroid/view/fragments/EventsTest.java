/*
 * Tests event handling in the main activity under Robolectric: choosing an event as the current
 * one, unlocking a locked event, refusing a signed one, creating and editing events in the editor
 * fragment, and signing the current event. Each test starts from a fresh sample project opened
 * with AppTestSupport.open, so no event is current at first; main, project and the sample are set
 * in the @Before method. Helpers open the chooser dialog through the drawer, click a row by its
 * title and save the editor fragment from its toolbar menu.
 */
package at.grid.themisandroid.view.fragments;

import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.clickDialogButton;
import static at.grid.themisandroid.AppTestSupport.field;
import static at.grid.themisandroid.AppTestSupport.idle;
import static at.grid.themisandroid.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.activities.MainActivity;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Events of an opened project: choosing or unlocking one (ChooseEventFragment), creating or
 * editing one (AddEventFragment), signing it (EventUtils).
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Set again by open() before every test, so no state carries over between tests.
     */
    private AppTestSupport.Sample s;
    private MainActivity main;
    private ThemisProject project;

    @Before
    public void open() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
        project = ThemisApplication.getInstance().getProject();
    }

    private void drawer(int item) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's action as if it were tapped; idle()
        // follows before the caller looks at the screen.
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private String eventItem() {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The nav_event item's title shows the current event, or the no_event_selected text when
        // none is set.
        return drawer.getMenu().findItem(R.id.nav_event).getTitle().toString();
    }

    /** The event chooser: its rows start with the event's title. */
    private View chooser() {
        drawer(R.id.nav_change_event);
        // The chooser is the latest dialog, just opened by the drawer item.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void clickRow(View list, String title, boolean longClick) {
        for (View row : list.getTouchables()) {
            List<String> texts = texts(row);
            // Matching "title (" rather than the bare title keeps a title from matching a longer
            // one: "Begehung" does not pick a row "Begehungen (...".
            if (!texts.isEmpty() && texts.get(0).startsWith(title + " (")) {
                if (longClick) {
                    row.performLongClick();
                } else {
                    row.performClick();
                }
                idle();
                return;
            }
        }
        // The failure lists every text in the list to show what rows there were.
        throw new AssertionError("no row " + title + ": " + texts(list));
    }

    private CmsEvent event(String title, boolean locked) {
        // Creates and saves the event in the current project with the given title and locked flag.
        CmsEvent event = CmsUtils.createElement("event");
        event.setAttributeValue("title", title);
        event.getBooleanAttribute("locked").setValue(locked);
        event.save();
        return event;
    }

    /** The event editor shown: its form, saved by its toolbar's button. */
    private View editor() {
        // Finds the editor by its fragment tag "add_event_fragment"; it throws a
        // NullPointerException if the editor is not shown.
        return main.getSupportFragmentManager().findFragmentByTag("add_event_fragment").getView();
    }

    private void save() {
        ((Toolbar) editor().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Menu.FIRST, 0);
        idle();
    }

    @Test
    public void anEventIsChosenAndBecomesCurrent() {
        assertEquals(main.getString(R.string.no_event_selected), eventItem());
        clickRow(chooser(), "Begehung", false);
        // s.event is the sample's "Begehung", which becomes current once chosen.
        assertEquals(s.event, project.getCurrentEventId());
        assertTrue(eventItem().startsWith("Begehung ("));
        // The chooser dialog closes after a choice.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLockedEventIsUnlockedFirstAndASignedOneIsRefused() {
        CmsEvent locked = event("Abnahme", true);
        CmsEvent signed = event("Übergabe", false);
        // The event is signed with a 20 by 10 image.
        signed.sign(AppTestSupport.image(new File(s.folder, "sig.png"), 20, 10));

        View list = chooser();
        clickRow(list, "Übergabe", false);
        // A signed event is refused: the current event id stays -1 (none) and the list shows the
        // event_is_signed text.
        assertEquals(-1, project.getCurrentEventId());
        assertTrue(texts(list).contains(main.getString(R.string.event_is_signed)));

        clickRow(list, "Abnahme", false);
        // A locked event asks first; the positive button unlocks it, stores it unlocked and makes
        // it current.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(locked.getId(), project.getCurrentEventId());
        assertFalse(((CmsEvent) CmsUtils.loadElement(locked.getId())).isLocked());

        // a long press edits an unlocked event
        clickRow(chooser(), "Abnahme", true);
        assertEquals("Abnahme", field(editor(), "Titel").getText().toString());
    }

    @Test
    public void aNewEventNeedsATitleAndIsCurrentOnceSaved() {
        click(chooser(), main.getString(R.string.new_));
        save();
        // An empty title keeps the editor open and adds no event; the sample's one event stays the
        // only one.
        assertNotNull("an empty title keeps the editor open", main.getSupportFragmentManager().findFragmentByTag("add_event_fragment"));
        assertEquals(1, project.getEventSearchResult().getResult().size());

        field(editor(), "Titel").setText("Nachkontrolle");
        field(editor(), "Ort").setText("Keller");
        save();
        // Once saved, the editor fragment is gone and the new event is the current one.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("add_event_fragment"));
        CmsEvent created = project.getCurrentEvent();
        assertEquals("Nachkontrolle", created.getAttributeValue("title"));
        assertEquals("Keller", created.getAttributeValue("place"));
        assertTrue(eventItem().startsWith("Nachkontrolle ("));

        // Saving an edit of "Begehung" makes it current again in place of the newly created event.
        clickRow(chooser(), "Begehung", true);
        field(editor(), "Ort").setText("Dach");
        save();
        assertEquals("Dach", CmsUtils.loadElement(s.event).getAttributeValue("place"));
        assertEquals(s.event, project.getCurrentEventId());
    }

    @Test
    public void signingSealsTheCurrentEvent() {
        drawer(R.id.nav_sign_event);
        // Signing with no current event only shows the no_event_selected text.
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.no_event_selected)));

        clickRow(chooser(), "Begehung", false);
        drawer(R.id.nav_sign_event);
        // Signing takes two confirmations; afterwards the event is signed and locked, and no event
        // is current.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        CmsEvent event = CmsUtils.loadElement(s.event);
        assertTrue(event.isSigned());
        assertTrue(event.isLocked());
        assertEquals(-1, project.getCurrentEventId());
        assertEquals(main.getString(R.string.no_event_selected), eventItem());
    }
}
