/*
 * Base activity whose onCreate installs an ExceptionHandler for uncaught exceptions, locks
 * portrait, sets a translucent status bar, keeps the screen on and tints the system bars.
 * Subclasses can change the tint later from any thread, and onPause dismisses the shared loading
 * dialog.
 */
package at.grid.themisandroid.view.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ExceptionHandler;
import at.grid.themisandroid.controller.ProjectController;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public abstract class CatchExceptionActivity extends AppCompatActivity {
    protected SystemBarTintManager tintManager;

    private void initTintManager() {
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * Holds a color resource id, not a color value, and stays -1 until setTintColor is called.
     */
    protected int tintColor = -1;

    public int getTintColor() {
        return tintColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each onCreate replaces the process-wide default handler with one bound to the newest
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initTintManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        ProjectController.getInstance().dismissLoadingDialogUI();
    }

    /**
     * Stores the resource id and applies the resolved color on the UI thread, recreating the tint
     * manager if it is missing.
     */
    public void setTintColor(@ColorRes int tintColor) {
        this.tintColor = tintColor;
        runOnUiThread(() -> {
            if (tintManager == null)
                initTintManager();
            if (tintManager != null)
                tintManager.setTintColor(ContextCompat.getColor(this, tintColor));
        });
    }
}
