package unnamed;

// Продолжение приостановленного вызова ProgressListener.awaitProgress
public final class SuspendContinuation extends BaseContinuation {
    public ProgressListener spilled;
    public Object result;
    public int label;
    public final ProgressListener owner;

    public SuspendContinuation(ProgressListener owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    // сохраняет результат и возобновляет приостановленный вызов
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.awaitProgress(this);
    }
}
