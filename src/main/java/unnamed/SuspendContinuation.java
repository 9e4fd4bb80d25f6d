/*
 * Continuation for a suspended ProgressListener.awaitProgress call. It keeps the listener, a saved
 * reference, the last result, and a label that marks where to resume.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Продолжение приостановленного вызова ProgressListener.awaitProgress
public final class SuspendContinuation extends ContinuationImpl {
    public ProgressListener spilled;
    public Object result;
    public int label;
    public final ProgressListener owner;

    public SuspendContinuation(ProgressListener owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    // сохраняет результат и возобновляет приостановленный вызов
    @Override
    public final Object invokeSuspend(Object result) {
        // The result is stored first, so it is already in place when awaitProgress runs again with
        // this object as its only argument.
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.awaitProgress(this);
    }
}
