package unnamed;

// tells Dart on the update channel that the background download has failed
public final class MessageRunnable implements Runnable {
    public final int kind;
    public final String message;

    public MessageRunnable(int kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    @Override
    public final void run() {
        ChannelRegistrar channel = UpdateDownloader.updateChannel;
        if (channel != null) {
            channel.invokeMethod("downloadFailed", message);
        }
    }
}
