/*
 * Answers a Reply with error code update_failed, the throwable's message and no details;
 * WorkerTask posts it to the main handler after a failed install.
 */
package unnamed;

public final class CallbackErrorRunnable implements Runnable {
    public final Reply reply;
    public final Throwable error;
    public final int kind;

    public CallbackErrorRunnable(Reply reply, Throwable error, int kind) {
        this.reply = reply;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        reply.error("update_failed", error.getMessage(), null);
    }
}
