/*
 * Runs work on the Android main thread or on new background threads through RxJava.
 * createObservable links the two: the caller's runAsync runs on a new thread, and each value,
 * error and completion is handed back to the caller on the main thread, where completion triggers
 * runSync.
 */
package at.grid.themisandroid.util.system;

import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ThreadUtils {
    /**
     * Runs the task inline when already on the main thread, so it finishes before this returns;
     * otherwise it is queued on the main scheduler and runs later.
     */
    public static void runOnMain(final Runnable runnable) {
        if(isMain()) {
            runnable.run();
        } else {
            Observable.create(emitter -> runnable.run()).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    public static void runOnThread(final Runnable runnable) {
        Observable.create(emitter -> runnable.run()).subscribeOn(Schedulers.newThread()).subscribe();
    }

    public static <T> void createObservable(final ObservableCaller<T> caller) {
        Observable.create(caller::runAsync)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<T>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(T value) {
                        caller.onNext(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        caller.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        caller.runSync();
                    }
                });
    }

    /**
     * False on any thread without a Looper, since myLooper then returns null.
     */
    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public interface ReturnRunnable {
        boolean run();
    }
}
