/*
 * Error screen shown after a failure: on creation it detaches and tears down the project
 * controller. It then offers restarting, emailing the error text, or viewing it in a dialog, and
 * back closes every activity in the task's affinity.
 */
package at.grid.themisandroid.view.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.view.DialogUtils;

public class ExceptionHandlingActivity extends AppCompatActivity {
    /**
     * Error text from the "error" extra; stays null when the intent has no extras.
     */
    private String errorMsg;

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Teardown failures are only logged, so the error screen still appears.
        try {
            ProjectController.getInstance().setActivity(null);
            ProjectController.getInstance().destroy();
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), null, e);
        }

        setContentView(R.layout.activity_exception_handling);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            errorMsg = extra.getString("error", "");
        }
    }

    public void restartApplication(View view) {
        IntentUtils.restartApplication(this);
    }

    public void sendReport(View view) {
        IntentUtils.sendErrorEmail(this, errorMsg, R.string.error_subject);
    }

    public void showError(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.something_went_wrong).setMessage(errorMsg).setPositiveButton(R.string.close, null);

        AlertDialog dialog = builder.create();

        dialog.show();

        // Called after show, because AlertDialog creates its buttons only once the dialog is
        // shown.
        DialogUtils.setDialogButtonColor(this, dialog);
    }
}
