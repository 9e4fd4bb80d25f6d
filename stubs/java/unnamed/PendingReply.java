package unnamed;

// Stand-in for the reply Flutter's messenger hands to a handler: passes the answer to the Dart side.
public final class PendingReply implements Reply {
    public final Reply dart;

    public PendingReply(Reply dart) {
        this.dart = dart;
    }

    @Override
    public void success(Object result) {
        dart.success(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        dart.error(code, message, details);
    }

    @Override
    public void notImplemented() {
        dart.notImplemented();
    }
}
