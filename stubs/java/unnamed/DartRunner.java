package unnamed;

// Stand-in for Flutter's DartExecutor: holds the binary messenger shared by all channels.
public final class DartRunner {
    public final ChannelMessenger messenger = new ChannelMessenger();
}
