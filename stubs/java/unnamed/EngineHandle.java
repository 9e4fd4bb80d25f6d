package unnamed;

// Stand-in for Flutter's FlutterEngine: holds the Dart executor.
public final class EngineHandle {
    public final DartRunner executor = new DartRunner();
}
