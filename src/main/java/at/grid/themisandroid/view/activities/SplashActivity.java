package at.grid.themisandroid.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.grid.themisandroid.settings.LocalSettings;

/**
 * The launcher: the intro on the first launch, otherwise the start-up screen. A .themis file that
 * opened the app goes on as "archive_path".
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> next = LocalSettings.getInstance(this).isFirstLaunch() ? Intro.class : InitActivity.class;
        Intent intent = new Intent(this, next);
        Uri archive = getIntent() != null ? getIntent().getData() : null;
        if (archive != null) {
            intent.putExtra("archive_path", archive);
        }
        startActivity(intent);
        finish();
    }
}
