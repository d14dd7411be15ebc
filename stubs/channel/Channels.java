// Stand-in for the Flutter engine's channels: not on Maven Central. The app registers its handlers
// by channel name; the Dart side's part (a call by name, a listener) is played by whoever calls
// invoke and listen.
package channel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import invocation.MethodCall;
import reply.ChannelResult;

public final class Channels {
    /**
     * These static maps are shared by the whole process, unlike Flutter, where each channel
     * handler is registered on the messenger of a single engine.
     */
    private static final Map<String, MethodCallHandler> handlers = new HashMap<>();
    private static final Map<String, Consumer<StatusSink>> streams = new HashMap<>();

    private Channels() {
    }

    public static synchronized void setMethodCallHandler(String name, MethodCallHandler handler) {
        handlers.put(name, handler);
    }

    public static synchronized void setStreamHandler(String name, Consumer<StatusSink> onListen) {
        streams.put(name, onListen);
    }

    /** A call on a channel with no handler is not implemented. */
    public static void invoke(String name, MethodCall call, ChannelResult result) {
        MethodCallHandler handler;
        synchronized (Channels.class) {
            handler = handlers.get(name);
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public static void listen(String name, StatusSink sink) {
        Consumer<StatusSink> onListen;
        synchronized (Channels.class) {
            onListen = streams.get(name);
        }
        if (onListen == null) {
            throw new IllegalArgumentException("no stream on " + name);
        }
        onListen.accept(sink);
    }
}
