package com.sollario.feedapp;

import androidx.annotation.NonNull;

import com.sollario.feedapp.custom_views.TextToSpeechView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * Attached by the Flutter host. Flutter drives TextToSpeechView over its channel, and as the
 * view's callback it sends each user action back on the same channel, named as the callback
 * method.
 */
public class TextToSpeechSDKLauncher implements FlutterPlugin, TextToSpeechView.ITextToSpeechCallback {

    public static final String CHANNEL_NAME = "com.sollario.feedapp/textToSpeech";

    /**
     * Static, so one channel is shared by every launcher instance, and the latest attach replaces
     * it.
     */
    public static MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            // Clears the handler set on this channel, so no later call from Flutter reaches a view
            // after detach.
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    @Override
    public void onClose() {
        invokeFlutterMethod("onClose", null);
    }

    @Override
    public void togglePlayback(boolean isStopped) {
        // Forwards the flag exactly as the view passes it.
        invokeFlutterMethod("togglePlayback", isStopped);
    }

    @Override
    public void onSeekBarChanged(int progress) {
        invokeFlutterMethod("onSeekBarChanged", progress);
    }

    @Override
    public void onBookmarkClicked() {
        invokeFlutterMethod("onBookmarkClicked", null);
    }

    /**
     * A view action made before attach or after detach is dropped without error.
     */
    private static void invokeFlutterMethod(String method, Object arguments) {
        if (channel != null) {
            channel.invokeMethod(method, arguments);
        }
    }
}
