/*
 * Callback template for RxJava work. Subclasses must implement runAsync to push values through the
 * emitter, and may override the no-op runSync, onNext and onError hooks.
 */
package at.grid.themisandroid.util.system;

import io.reactivex.ObservableEmitter;

public abstract class ObservableCaller<T>
{
	public abstract void runAsync(ObservableEmitter<T> emitter);

	public void runSync()
	{
	}

	public void onNext(T data)
	{
	}

	public void onError(Throwable throwable)
	{
	}
}
