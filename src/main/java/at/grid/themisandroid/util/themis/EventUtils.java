/*
 * Lets the user seal the current event with a drawn signature. A dialog holds an ink pad with a
 * clear button; confirming it asks a yes/no question, then shows a loading dialog and passes the
 * signing to ThreadUtils.createObservable. As a result sealEvent runs on a background thread, and
 * the loading dialog, title and snackbar are updated on the main thread afterwards.
 */
package at.grid.themisandroid.util.themis;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.fragments.YesNoDialog;

import com.simplify.ink.InkView;

import io.reactivex.ObservableEmitter;

import java.io.File;

public class EventUtils {
    public static void createSealEventDialog(final MainActivity activity) {
        View v = LayoutInflater.from(activity).inflate(R.layout.seal_event, null);
        final InkView ink = (InkView) v.findViewById(R.id.ink);
        ink.setColor(ContextCompat.getColor(activity, android.R.color.black));
        ink.setMinStrokeWidth(.5f);
        ink.setMaxStrokeWidth(2f);
        v.findViewById(R.id.btn_delete).setOnClickListener(view -> ink.clear());

        DialogUtils.createFromView(activity, v, R.string.seal, (dialog, which) -> {
            YesNoDialog.show(activity,
                    activity.getString(R.string.title_confirm_seal),
                    activity.getString(R.string.msg_confirm_seal),
                    (dialog1, which1) -> {
                        ProjectController.getInstance().showLoadingDialog(R.string.sealing_event);

                        // The drawing is copied to a bitmap on a white background here, on the
                        // main thread, before the work moves off it.
                        final Bitmap bitmap = ink.getBitmap(ContextCompat.getColor(activity, R.color.white));
                        ThreadUtils.createObservable(new ObservableCaller<Void>() {
                            @Override
                            public void runAsync(ObservableEmitter<Void> emitter) {
                                sealEvent(bitmap, emitter, activity);
                            }

                            // Runs on the main thread once sealEvent has completed, by which point
                            // the current event has been cleared, so the title is refreshed after
                            // that change.
                            @Override
                            public void runSync() {
                                ProjectController.getInstance().hideLoadingDialog();
                                activity.updateEventItemTitle();
                                SnackbarUtils.isEventSelected();
                            }


                            // Only hides the loading dialog, because the cause was already logged
                            // in sealEvent.
                            @Override
                            public void onError(Throwable e) {
                                ProjectController.getInstance().hideLoadingDialog();
                            }
                        });
                    });
        }, R.string.cancel, null, true).show();
    }

    /**
     * Writes the signature as a JPG named with the current time into the project's temp folder,
     * signs the current event with that file, then clears the current event. Any exception in
     * these steps is logged and reported to the emitter as an error, so if writing or signing
     * fails the current event stays set.
     */
    private static void sealEvent(Bitmap bitmap, ObservableEmitter<Void> emitter, UriRequestActivity activity) {
        try {
            String tempPath = ProjectController.getInstance().getProjectPath() + "/temp";
            File signature = new File(tempPath, "SIG_" + System.currentTimeMillis() + ".jpg");

            ImageUtils.writeBitmapToFile(bitmap, signature, activity);
            ThemisApplication application = ThemisApplication.getInstance();
            application.getProject().getCurrentEvent().sign(signature);
            application.getProject().setCurrentEvent(null);
            emitter.onComplete();
        } catch(Exception e) {
            LogUtils.addToLog(EventUtils.class.getName(), null, e);
            emitter.onError(null);
        }
    }
}
