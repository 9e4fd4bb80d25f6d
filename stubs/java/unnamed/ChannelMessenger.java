package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

// Stand-in for Flutter's BinaryMessenger: one handler per channel name on the app side, and a
// listener for the Dart side that receives what the app sends.
public final class ChannelMessenger {
    public final Map<String, CallHandler> handlers = new HashMap<>();
    public BiConsumer<String, CallData> dartSide;

    // The Dart side calls a method on a channel; without a handler the call is not implemented.
    public void send(String channel, CallData call, Reply reply) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, new PendingReply(reply));
        }
    }

    public void toDart(String channel, CallData call) {
        if (dartSide != null) {
            dartSide.accept(channel, call);
        }
    }
}
