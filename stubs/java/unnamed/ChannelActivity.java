package unnamed;

import android.app.Activity;
import android.os.Bundle;

// Stand-in for Flutter's FlutterActivity: makes the engine and lets the app register its channels.
public class ChannelActivity extends Activity {
    public EngineHandle engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineHandle();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(EngineHandle flutterEngine) {
    }
}
