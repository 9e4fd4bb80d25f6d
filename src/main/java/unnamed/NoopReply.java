package unnamed;

// for work that no Dart call waits on
public final class NoopReply implements Reply {
    @Override
    public final void success(Object result) {
    }

    @Override
    public final void error(String code, String message, Object details) {
    }

    @Override
    public final void notImplemented() {
    }
}
