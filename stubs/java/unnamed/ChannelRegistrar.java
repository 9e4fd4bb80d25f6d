package unnamed;

// Stand-in for Flutter's MethodChannel.
public final class ChannelRegistrar {
    public final ChannelMessenger messenger;
    public final String name;

    public ChannelRegistrar(ChannelMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /**
     * Hands over the call unencoded, with no MethodCodec.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.toDart(name, new CallData(method, arguments));
    }
}
