package unnamed;

// Stand-in for Flutter's MethodCallHandler.
public interface CallHandler {
    void onMethodCall(CallData call, PendingReply reply);
}
