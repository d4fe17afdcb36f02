/*
 * Checks where the launcher goes: the intro on a first launch, and otherwise the start-up screen,
 * to which it hands on the archive URI it was opened with.
 */
package at.grid.themisandroid.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import at.grid.themisandroid.settings.LocalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher: the intro on the first launch, afterwards the start-up screen, which gets the
 * .themis file the app was opened with.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void routesToIntroOnFirstLaunchAndToInitActivityAfterwards() {
        // A fresh install still has the first-launch flag set, so the launcher starts the intro.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());

        // With the flag cleared, a VIEW intent on a .themis file must lead to InitActivity with
        // the same URI under "archive_path".
        LocalSettings.getInstance(first).setPrefFirstLaunch(false);
        Uri archive = Uri.parse("file:///sdcard/Download/site.themis");
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, archive)).setup().get();
        Intent init = shadowOf(later).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
        assertEquals(archive, init.getParcelableExtra("archive_path"));
    }
}
