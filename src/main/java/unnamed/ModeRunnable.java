package unnamed;

// tells Dart on the update channel that the background download has finished
public final class ModeRunnable implements Runnable {
    public final int kind;

    public ModeRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ChannelRegistrar channel = UpdateDownloader.updateChannel;
        if (channel != null) {
            channel.invokeMethod("downloadComplete", null);
        }
    }
}
