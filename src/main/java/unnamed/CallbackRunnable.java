package unnamed;

// answers that installs from this app are not allowed yet
public final class CallbackRunnable implements Runnable {
    public final Reply reply;
    public final int kind;

    public CallbackRunnable(Reply reply, int kind) {
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        reply.error("permission_required", "Разрешите установку из этого источника", null);
    }
}
