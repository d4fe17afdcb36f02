/*
 * Wraps a deferred media-processing task, whose OnProcessMedia callback receives this object and
 * stores its output through setResult. getResult runs the callback on a new RxJava thread and
 * blocks until it completes. It returns the stored list, or null when none was set, and each call
 * runs the task again.
 */
package at.grid.themisandroid.util.media;

import at.grid.themisandroid.view.wrappers.FileItem;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MediaResult {

    private List<FileItem> result;
    private OnProcessMedia run;
    private String title;

    public MediaResult(OnProcessMedia run) {
        this.run = run;
    }

    public List<FileItem> getResult() {
        return Observable.<List<FileItem>>create(e -> {
            this.run.execute(this);
            if (result != null) {
                e.onNext(result);
            }
            e.onComplete();
        }).subscribeOn(Schedulers.newThread())
          .blockingFirst(null);
    }

    public String getTitle() {
        return title;
    }

    public void setResult(List<FileItem> result) {
        this.result = result;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface OnProcessMedia {
        void execute(MediaResult result);
    }
}
