package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

// sends the download progress to Dart on the update channel, as UpdateService does
public final class ProgressUpdate implements Runnable {
    public final long received;
    public final long total;

    public ProgressUpdate(long received, long total) {
        this.received = received;
        this.total = total;
    }

    @Override
    public final void run() {
        Map data = new LinkedHashMap<>(MapSizing.capacity(3));
        data.put("received", received);
        data.put("total", total);
        data.put("fraction", total > 0L ? (double) received / total : 0.0);
        new DispatchRunnable(5, data).run();
    }
}
