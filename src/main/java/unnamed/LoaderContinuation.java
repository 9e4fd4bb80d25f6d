/*
 * Continuation for a suspended AsyncLoader.load call. It keeps the loader, a value and an object
 * saved across the suspension, the last result, and a label that marks where to resume.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Продолжение приостановленного вызова AsyncLoader.load
public final class LoaderContinuation extends ContinuationImpl {
    public AsyncLoader spilled;
    public Object spilledValue;
    public Object result;
    public int label;
    public final AsyncLoader loader;

    public LoaderContinuation(AsyncLoader loader, Continuation completion) {
        super(completion);
        this.loader = loader;
    }

    // сохраняет результат и возобновляет приостановленный вызов
    @Override
    public final Object invokeSuspend(Object result) {
        // The result is stored first, so it is already in place when load runs again with this
        // object and a null first argument.
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.loader.load(null, this);
    }
}
