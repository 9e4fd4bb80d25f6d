package unnamed;

import java.util.Map;

// sends the download progress to Dart on the update channel
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Map data;

    public DispatchRunnable(int kind, Map data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final void run() {
        ChannelRegistrar channel = UpdateDownloader.updateChannel;
        if (channel != null) {
            channel.invokeMethod("progress", data);
        }
    }
}
