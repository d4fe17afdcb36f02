/*
 * Robolectric tests that create a sample project with a full license and open it in the main
 * screen before each test, then drive the app's settings fragment, the plan's display dialogs and
 * the attribute visibility check. Values are read back from three stores: LocalSettings and
 * Settings, both got from the activity, and the project's ThemisSettings from ThemisApplication.
 * The helper slide opens a display dialog from the options menu and moves its bar, and the test
 * then confirms or cancels it with a dialog button.
 */
package at.grid.themisandroid.settings;

import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.clickDialogButton;
import static at.grid.themisandroid.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.widget.SeekBar;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.ThemisAttribute;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's settings (drawer), the plan's display settings (SeekBarDialog) and the attributes the
 * forms show.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set anew by open before each test.
     */
    private MainActivity main;

    @Before
    public void open() {
        // Only the sample's folder is used here; the project is opened through
        // AppTestSupport.open.
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
    }

    /** Opens the display setting from the plan's menu and moves its bar to the progress. */
    private void slide(int item, int progress) {
        shadowOf(main).clickMenuItem(item);
        // Idle first, so the dialog the menu item shows exists before AppTestSupport.dialog looks
        // it up.
        idle();
        // Moving the bar alone stores nothing; storing depends on the button the test clicks next.
        AppTestSupport.find(AppTestSupport.dialog(), SeekBar.class).setProgress(progress);
    }

    @Test
    public void theSystemSettingsAreTheAppsPreferences() {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Runs the drawer's settings item directly, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("full_screen_frag_tag"));
        LocalSettings settings = LocalSettings.getInstance(main);
        // The default camera preference starts off, so the click on its title below must turn it
        // on.
        assertFalse(settings.getBoolPrefByKey(LocalSettings.PREF_DEFAULT_CAMERA, false));

        click(main.findViewById(R.id.container), main.getString(R.string.pref_default_camera));
        assertTrue(settings.getBoolPrefByKey(LocalSettings.PREF_DEFAULT_CAMERA, false));
        // The click changes only the preference it is on, not the storage location next to it.
        assertFalse(settings.getBoolPrefByKey(LocalSettings.PREF_CAMERA_STORAGE_LOCATION, false));

        // back closes the settings first
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("full_screen_frag_tag"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void thePlansDisplaySettingsAreStoredOnOkOnly() {
        // Clicking the sample's "Erdgeschoss" opens the plan whose options menu holds the display
        // items.
        click(main.findViewById(R.id.fragment_container), "Erdgeschoss");
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        // Kept so the cancelled dialog below can be shown to leave the value as it was.
        double iconSize = settings.getDisplayIconSize();

        // icon sizes run from 20 to 40: progress 5 is 25
        slide(R.id.display_icon_size, 5);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(iconSize, settings.getDisplayIconSize(), 0);
        slide(R.id.display_icon_size, 5);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(25, settings.getDisplayIconSize(), 0);

        slide(R.id.display_point_size, 2);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Progress 2 on the point size bar is stored as 12.
        assertEquals(12, settings.getDisplayPointSize(), 0);

        slide(R.id.display_transparency, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Transparency and label are read from Settings rather than ThemisSettings, and the
        // progress is stored unchanged: 1 gives 1.
        assertEquals(1, Settings.getInstance(main).getTransparency());

        slide(R.id.display_label, 2);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, Settings.getInstance(main).getDisplayLabel());
        // Label choice 2 leaves label numbers off and labels by the title attribute.
        assertFalse(settings.getDisplayLabelNumber());
        assertEquals("title", settings.getDisplayLabelAttribute());
    }

    @Test
    public void theFormsShowTheLocationAttributesTheSettingsUse() throws Exception {
        Settings settings = Settings.getInstance(main);
        ThemisAttribute icon = ThemisApplication.getInstance().getSettings().getLocationAttribute("icon");
        icon.setUsed(false);
        // With both flags false, the result follows only whether the settings mark the location's
        // icon attribute as used.
        assertFalse(settings.showAttribute("location", "icon", false, false));
        icon.setUsed(true);
        assertTrue(settings.showAttribute("location", "icon", false, false));
        // a building's form leaves icon and barcode out
        assertFalse(settings.showAttribute("location", "icon", false, true));
    }
}
