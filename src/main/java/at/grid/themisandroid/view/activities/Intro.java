/*
 * Shows a seven-slide introduction in portrait orientation, asks for storage, camera and
 * phone-state permissions at set slides, and disables skipping and swiping. Pressing Done records
 * that the first launch has happened and starts InitActivity, passing on the archive_path extra.
 * Back simply closes the screen. On each slide change, on Lollipop and later, the status bar takes
 * a dark colour that matches the slide's background.
 */
package at.grid.themisandroid.view.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Window;
import android.view.WindowManager;

import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.system.PermissionUtils;
import at.grid.themisandroid.view.fragments.intro.DefaultSlide;

import com.github.paolorotolo.appintro.AppIntro;

public class Intro extends AppIntro {

    private static final int PERMISSIONS_REQUEST_ALL_PERMISSIONS = 1;

    /**
     * Slide numbers passed to askForPermissions, one permission group per slide.
     */
    private static final int SLIDE_STORAGE = 4;
    private static final int SLIDE_CAMERA = 5;
    private static final int SLIDE_PHONE_STATE = 6;

    private void loadMainActivity() {
        Intent intent = new Intent(this, InitActivity.class);
        // The Uri is copied from the incoming intent and may be null.
        intent.putExtra("archive_path", (Uri) getIntent().getParcelableExtra("archive_path"));
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Closes without the Done handling, so the first-launch flag is left unchanged.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_1, R.string.slide1_title, R.string.slide1_description, R.drawable.ic_slide1));
        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_2, R.string.slide2_title, R.string.slide2_description, R.drawable.ic_slide2));
        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_3, R.string.slide3_title, R.string.slide3_description, R.drawable.ic_slide3));
        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_4, R.string.slide4_title, R.string.slide4_description, R.drawable.ic_slide4));

        // These three slides reuse the colours of slides 3, 2 and 1 in reverse order, which the
        // status bar mapping in onSlideChanged mirrors.
        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_3, R.string.slide9_title, R.string.slide9_description, R.drawable.ic_slide9));
        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_2, R.string.slide7_title, R.string.slide7_description, R.drawable.ic_slide7));
        addSlide(DefaultSlide.newInstance(R.layout.slide_intro, R.color.intro_slide_1, R.string.slide8_title, R.string.slide8_description, R.drawable.ic_slide8));

        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SLIDE_STORAGE);
        askForPermissions(new String[]{Manifest.permission.CAMERA}, SLIDE_CAMERA);
        askForPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, SLIDE_PHONE_STATE);

        showSkipButton(false);
        setSwipeLock(true);
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        LocalSettings settings = LocalSettings.getInstance(this);
        // Cleared before leaving, so the stored setting records that the intro was completed.
        settings.setPrefFirstLaunch(false);
        loadMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL_PERMISSIONS: {
                // Advances one slide only if a result arrived and every permission was granted; an
                // empty result array leaves the pager where it is.
                if (grantResults.length > 0
                        && PermissionUtils.allGranted(grantResults)) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        }
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int colorId;

            // status bar color depends on the current slide
            if (pager.getCurrentItem() == 0 || pager.getCurrentItem() == 6) {
                colorId = R.color.colorPrimaryDark;
            } else if (pager.getCurrentItem() == 1 || pager.getCurrentItem() == 5) {
                colorId = R.color.intro_slide_2_dark;
            } else if (pager.getCurrentItem() == 2 || pager.getCurrentItem() == 4) {
                colorId = R.color.intro_slide_3_dark;
            } else {
                colorId = R.color.intro_slide_4_dark;
            }

            // A null theme is passed, so the colour is resolved from resources without theme
            // attributes.
            window.setStatusBarColor(ResourcesCompat.getColor(getResources(), colorId, null));
        }
    }
}
