package unnamed;

// Stand-in for Flutter's MethodChannel.Result.
public interface Reply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
