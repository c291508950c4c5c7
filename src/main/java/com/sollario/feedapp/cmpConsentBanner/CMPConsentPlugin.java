/*
 * Keeps the single static channel that consent results travel on to Flutter: attaching to the
 * engine opens it, detaching drops it, and invokeFlutterMethod sends through whichever channel is
 * current at the time of the call.
 */
package com.sollario.feedapp.cmpConsentBanner;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * Attached by the Flutter host; CMPConsentActivity reports the consent to Flutter through its
 * channel.
 */
public class CMPConsentPlugin implements FlutterPlugin {

    public static final String CHANNEL_NAME = "com.sollario.feedapp/cmpConsent";

    /**
     * Static, so senders need no plugin reference; every instance shares it, and the most recent
     * attach replaces the earlier channel.
     */
    private static MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel = null;
    }

    public static void invokeFlutterMethod(String method, Object arguments) {
        // Calls made before attach or after detach are dropped without any error.
        if (channel != null) {
            channel.invokeMethod(method, arguments);
        }
    }
}
