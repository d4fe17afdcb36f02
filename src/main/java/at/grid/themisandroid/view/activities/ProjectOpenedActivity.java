package at.grid.themisandroid.view.activities;

import android.content.Intent;
import android.os.Bundle;

import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of every screen that works on an open project. If the process was restarted, the project is
 * opened again from the saved state; if that fails, the project list is shown with
 * "failed_reopening_project".
 */
public abstract class ProjectOpenedActivity extends UriRequestActivity {

    /**
     * Work queued by result handlers (onActivityResult comes before onResume). After the screen is
     * resumed the async tasks run in order on a worker thread, then the main tasks on the main
     * thread. A task that returns false ends the round: the tasks after it, async and main, are
     * dropped.
     */
    public List<ThreadUtils.ReturnRunnable> onRunAsync = Collections.synchronizedList(new ArrayList<>());
    public List<ThreadUtils.ReturnRunnable> onRunMain = Collections.synchronizedList(new ArrayList<>());

    public abstract int getLayoutId();

    /**
     * Builds the screen; the project is open when this is called.
     */
    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        if (!ProjectController.getInstance().onRestoreInstanceState(savedInstanceState, -1)) {
            Intent intent = new Intent(this, OpenProjectActivity.class);
            intent.putExtra("failed_reopening_project", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (onRunAsync.isEmpty() && onRunMain.isEmpty()) {
            return;
        }
        ThreadUtils.createObservable(new ObservableCaller<Void>() {
            @Override
            public void runAsync(ObservableEmitter<Void> emitter) {
                if (runAll(onRunAsync)) {
                    emitter.onComplete();
                } else {
                    onRunMain.clear();
                }
            }

            @Override
            public void runSync() {
                runAll(onRunMain);
            }
        });
    }

    /**
     * Runs and removes the tasks in order; false when one of them returned false (the rest are
     * dropped).
     */
    private static boolean runAll(List<ThreadUtils.ReturnRunnable> tasks) {
        while (!tasks.isEmpty()) {
            if (!tasks.remove(0).run()) {
                tasks.clear();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ProjectController.getInstance().onSaveInstanceState(outState);
    }
}
