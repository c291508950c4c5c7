// Stand-in for Flutter's engine (not served by any registry here): only what this project calls.
package io.flutter.plugin.common;

/** Carries method calls between the platform side and the Dart side, one handler per channel. */
public interface BinaryMessenger {

    /** Sends a call from the platform side to the Dart side of the channel. */
    void send(String channel, MethodCall call);

    /** Sets, or with null removes, the platform-side handler of the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
