/*
 * Runs a splash screen that works through a fixed queue of startup tasks and then opens
 * OpenProjectActivity. onCreate fills the queue and starts the chain. startNextTask takes each
 * task in turn: it runs the task's UI step on the main thread and then its background step on a
 * new thread. Each task moves the chain on by calling startNextTask again, either directly or from
 * a callback. The permission task can pause the chain until the permission result callbacks resume
 * it through checkPermissions. When the queue is empty, the archive_path extra is passed on to the
 * next screen and this activity finishes.
 */
package at.grid.themisandroid.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.PermissionUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.lingala.zip4j.core.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import at.grid.themisandroid.util.themis.licensing.LicenseUtils;
import at.grid.themisandroid.util.UserUtils;

public class InitActivity extends UriRequestActivity {

    /**
     * Holds the startup tasks that have not run yet, in the order onCreate added them.
     * startNextTask polls it from the main thread and from background threads, so it is a
     * LinkedBlockingQueue.
     */
    private Queue<Task> tasks;

    /**
     * The license check owns the hand-off: the chain goes on only when LicenseUtils invokes this
     * callback.
     */
    private Task checkLicenseTask(final TextView infoText) {
        return new Task() {
            @Override
            public void executeAsync() {
                LicenseUtils.checkLicense(InitActivity.this, () -> {
                    startNextTask();
                });
            }

            @Override
            public void executeSync() {
                if (infoText != null) {
                    infoText.setText(R.string.checking_license);
                }
            }
        };
    }

    /**
     * Resumes the chain only when PermissionUtils.checkPermissions returns false. Both permission
     * result callbacks route here, so the requestPermissionsTask pause ends wherever the result
     * arrives.
     */
    private void checkPermissions() {
        if (!PermissionUtils.checkPermissions(this, false)) {
            onMandatoryPermissionsGiven();
        }
    }

    private void cleanupLogs() {
        try {
            File logFolder = getExternalFilesDir("logs");
            // If the folder is missing, getExternalFilesDir or listFiles may yield null, and the
            // NullPointerException is caught below.
            for (File file : logFolder.listFiles()) {
                String name = file.getName();

                // delete logs older than one week
                if (name != null && name.startsWith("logcat_") && name.endsWith(".txt")) {
                    // The timestamp is the text between the prefix and the suffix, for example
                    // "logcat_1700000000000.txt" gives 1700000000000. A name whose middle is not a
                    // number throws, and the catch below logs it, which ends the scan.
                    long timestamp = Long.parseLong(name.substring("logcat_".length(), name.length() - ".txt".length()));
                    // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int, so the
                    // product does not overflow before it is subtracted from the long.
                    if (timestamp < System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), null, e);
        }
    }

    private void cleanupTemp() {
        try {
            File tempDir = getExternalFilesDir("TEMP");
            // Removes the whole TEMP directory with its contents rather than single files.
            SAFUtils.removeFile(InitActivity.this, tempDir.getAbsolutePath());
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Failed to cleanup temp folder", e);
        }
    }

    private Task initApplicationCtxTask(final TextView infoText) {

        return new Task() {
            @Override
            public void executeAsync() {
                // Runs on the background thread that startNextTask uses for executeAsync, so this
                // set-up is kept off the UI thread.
                ProjectController.getInstance().initApplication();
                LocalSettings.getInstance(InitActivity.this);
                startNextTask();
            }

            @Override
            public void executeSync() {
                if (infoText != null) {
                    infoText.setText(R.string.initializing_application);
                }
                // With readAgain set to false, the defaults from settings_system are written only
                // if they were never applied before, so values the user changed are kept.
                PreferenceManager.setDefaultValues(InitActivity.this, R.xml.settings_system, false);
            }
        };
    }

    private Task loadProjectsTask(final TextView infoText) {

        return new Task() {
            @Override
            public void executeAsync() {
                // Advances at once; the task only shows its status text.
                startNextTask();
            }

            @Override
            public void executeSync() {
                if (infoText != null) {
                    infoText.setText(R.string.loading_projects);
                }
            }
        };
    }

    /**
     * Rebuilds the demo_projects folder from bundled zip files listed in templates.xml. Any
     * exception after the first delete is logged and stops the remaining projects.
     */
    private void moveDemoProjectsToInternalStorage() {

        try {
            File templateDir = getExternalFilesDir("demo_projects");

            try {
                // Clears the previous copy first, so every launch starts from freshly extracted
                // projects. A failure here is logged and the rebuild still goes on.
                SAFUtils.removeFile(InitActivity.this, templateDir.getAbsolutePath());
            } catch (Exception ex) {
                LogUtils.addToLog(getClass().getName(), null, ex);
            }

            if (!templateDir.exists()) {
                templateDir.mkdirs();
            }

            InputStream templatesXML = ThemisApplication.class.getResourceAsStream("media/vorlagen/templates.xml");
            DocumentBuilder dBuilder;
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            dBuilder = dbFactory.newDocumentBuilder();
            Document templateDoc;
            try {
                templateDoc = dBuilder.parse(templatesXML);
            } finally {
                // The stream is closed in finally, so it is released even when parsing throws.
                if (templatesXML != null) {
                    templatesXML.close();
                }
            }
            templateDoc.getDocumentElement().normalize();
            NodeList childNodes = templateDoc.getElementsByTagName("projekt");
            for (int i = 0; i < childNodes.getLength(); i++) {
                // The file attribute of each projekt element names the zip, for example
                // file="demo" gives "demo.zip". A missing attribute throws a NullPointerException
                // and ends the loop.
                String fileNameInternal = childNodes.item(i).getAttributes().getNamedItem("file").getNodeValue() + ".zip";
                FileUtils.copyFile(ThemisApplication.class.getResourceAsStream("media/vorlagen/" + fileNameInternal),
                        templateDir.getAbsolutePath() + "/" + fileNameInternal);

                // The zip is first copied out of the classpath, then extracted next to itself,
                // then deleted, so only the extracted content stays in the folder.
                ZipFile zf = new ZipFile(new File(templateDir, fileNameInternal));
                zf.extractAll(templateDir.getAbsolutePath());
                SAFUtils.removeFile(InitActivity.this, new File(templateDir, fileNameInternal).getAbsolutePath());
            }
        } catch (Exception ex) {
            LogUtils.addToLog(getClass().getName(), null, ex);
        }
    }

    private void onMandatoryPermissionsGiven() {
        startNextTask();
    }

    /**
     * Runs once the queue is empty. The archive_path Uri is forwarded as is and may be null when
     * the incoming intent lacks it.
     */
    private void onTasksFinished() {
        Intent intent = new Intent(InitActivity.this, OpenProjectActivity.class);
        Intent inIntent = getIntent();
        if (inIntent != null) {
            Uri archivePath = inIntent.getParcelableExtra("archive_path");
            intent.putExtra("archive_path", archivePath);
        }

        startActivity(intent);
        InitActivity.this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so Back from the project screen does
        // not return here.
        InitActivity.this.finish();
    }

    private Task prepareDemoProjectsTask(final TextView infoText) {
        return new Task() {
            @Override
            public void executeAsync() {
                // Demo files, old logs and the temp folder are handled one after another on the
                // background thread before the chain moves on.
                moveDemoProjectsToInternalStorage();
                cleanupLogs();
                cleanupTemp();
                startNextTask();
            }

            @Override
            public void executeSync() {
                if (infoText != null) {
                    infoText.setText(R.string.preparing_Files);
                }
            }
        };
    }

    private Task requestPermissionsTask(final TextView infoText) {

        return new Task() {
            @Override
            public void executeAsync() {
                // When checkAndRequestPermissions returns true, the chain stops here and waits for
                // onRequestPermissionsResult or onActivityResult to call checkPermissions.
                if (!PermissionUtils.checkAndRequestPermissions(InitActivity.this)) {
                    PermissionUtils.checkPermissions(InitActivity.this, false);
                    startNextTask();
                }
            }

            @Override
            public void executeSync() {
                if (infoText != null) {
                    infoText.setText(R.string.checking_permissions);
                }
            }
        };
    }

    private Task setUsernameTask(final TextView infoText) {
        return new Task() {
            @Override
            public void executeAsync() {
                // the next task is started by the username callback
            }

            @Override
            public void executeSync() {
                // The username dialog is started from executeSync, so it runs on the main thread,
                // and its callback alone moves the chain on.
                UserUtils.chooseUsername(InitActivity.this, () -> {
                    startNextTask();
                }, false);
            }
        };
    }

    /**
     * Each call removes and starts exactly one task. A task that calls this twice would skip the
     * next one, and a task that never calls it ends startup.
     */
    final void startNextTask() {
        if (!tasks.isEmpty()) {
            Task task = tasks.poll();
            // run the sync part on the main thread, then the async part on a new thread
            Observable.create((ObservableEmitter<Void> e) -> {
                task.executeSync();
                e.onComplete();
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.newThread()).
                    subscribe(new Observer<Void>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Void value) {
                            //Nothing to do here
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            task.executeAsync();
                        }
                    });
        } else {
            // Called only when every queued task has been polled.
            onTasksFinished();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resumes the permission check after returning from another screen that used this request
        // code.
        if (requestCode == Constants.REQUEST_ADD_PERMISSION) {
            checkPermissions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final TextView infoText = (TextView) findViewById(R.id.infoText);

        // Order matters: permissions first, then application context, demo files, license,
        // projects and finally the username prompt.
        tasks = new LinkedBlockingQueue<>();

        tasks.add(requestPermissionsTask(infoText));
        tasks.add(initApplicationCtxTask(infoText));
        tasks.add(prepareDemoProjectsTask(infoText));
        tasks.add(checkLicenseTask(infoText));
        tasks.add(loadProjectsTask(infoText));
        tasks.add(setUsernameTask(infoText));

        // load and start animation
        Animation splashAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_splash);
        splashAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // show progress bar and info text when the splash animation ends
        splashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.VISIBLE);
                infoText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
            }
        });

        final ImageView logo = (ImageView) findViewById(R.id.logo);
        if (logo != null) {
            logo.startAnimation(splashAnim);
        }

        // The tasks start right away and run while the splash animation plays; the progress views
        // only appear when the animation ends.
        startNextTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case Constants.REQUEST_PERMISSIONS: {
                checkPermissions();
            }
        }
    }

    /**
     * Contract for one startup step. executeSync is always called first, on the main thread, and
     * is where views may be touched. executeAsync then runs on a new thread and must lead to
     * exactly one startNextTask call.
     */
    public interface Task {
        void executeSync();
        void executeAsync();
    }
}
