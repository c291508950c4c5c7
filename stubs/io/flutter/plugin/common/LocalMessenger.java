// Stand-in for Flutter's engine (not served by any registry here): an in-memory messenger in
// which a caller plays the Dart side.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class LocalMessenger implements BinaryMessenger {
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {};
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    @Override
    public void send(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMethodCall(call, NO_REPLY);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    /** Registers the Dart-side receiver of what the platform sends on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Calls the method from the Dart side; it reaches the handler set on the channel, if any. */
    public void invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler != null) handler.onMethodCall(new MethodCall(method, arguments), NO_REPLY);
    }
}
