/*
 * Runs the whole program once as a Robolectric test and prints each step: the consent screen, the
 * text-to-speech panel and the downloader, driven through a LocalMessenger and a local HTTP
 * server. Both plugins share one messenger, so every message meant for Flutter passes through one
 * printing handler. Each section reads its inputs from -D system properties with defaults, so one
 * run can try other ids, consent types or seek positions.
 */
package com.sollario.feedapp.cmpConsentBanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.feedapp.R;
import com.sollario.feedapp.TextToSpeechSDKLauncher;
import com.sollario.feedapp.custom_views.TextToSpeechView;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sourcepoint.cmplibrary.data.network.model.optimized.USNatConsentData.ConsentString;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.ActionType;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents.Consent;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.LocalMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays Android (Robolectric), the Flutter host (LocalMessenger), the consent service
 * (the Sourcepoint stand-in) and a web server, and prints what the program does. Options are -D
 * system properties; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * A property that is set to the empty string comes back empty rather than falling back, and
     * the intent loop then leaves that extra out.
     */
    private static String option(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    @Test
    public void start() throws Exception {
        LocalMessenger messenger = new LocalMessenger();
        MethodChannel.MethodCallHandler dart = (call, result) -> System.out.println("  Flutter received: " + call.method + " " + call.arguments);
        // One handler serves both channels, so consent and text-to-speech messages print in the
        // same form.
        messenger.setDartHandler(CMPConsentPlugin.CHANNEL_NAME, dart);
        messenger.setDartHandler(TextToSpeechSDKLauncher.CHANNEL_NAME, dart);
        // Attaching sets each plugin's static channel; the consent plugin object is not kept
        // because sends go through that static field.
        new CMPConsentPlugin().onAttachedToEngine(new FlutterPluginBinding(messenger));
        TextToSpeechSDKLauncher launcher = new TextToSpeechSDKLauncher();
        launcher.onAttachedToEngine(new FlutterPluginBinding(messenger));

        System.out.println("== Consent screen");
        Intent intent = new Intent();
        for (String extra : new String[]{CMPConsentActivity.ACCOUNT_ID, CMPConsentActivity.PROPERTY_ID, CMPConsentActivity.PROPERTY_NAME,
                CMPConsentActivity.GDPR_PM_ID, CMPConsentActivity.USNAT_PM_ID, CMPConsentActivity.PM_ID}) {
            // Each extra takes its -D value or its default from the map; an empty property drops
            // the extra, as the activity test does with a missing account id.
            String value = option(extra, Map.of(CMPConsentActivity.ACCOUNT_ID, "22", CMPConsentActivity.PROPERTY_ID, "33",
                    CMPConsentActivity.PROPERTY_NAME, "example.com", CMPConsentActivity.PM_ID, "999",
                    CMPConsentActivity.GDPR_PM_ID, "111", CMPConsentActivity.USNAT_PM_ID, "222").getOrDefault(extra, ""));
            if (!value.isEmpty()) intent.putExtra(extra, value);
        }
        // consent names the campaign for the settings path and decides which of the two consents
        // applies below; any value other than GDPR or USNAT makes neither apply, which the
        // activity test shows is reported as ROW.
        String consent = option("consent", "USNAT");
        boolean settings = Boolean.parseBoolean(option("settings", "false"));
        intent.putExtra(CMPConsentActivity.FLAG_LOAD_SETTINGS, settings).putExtra(CMPConsentActivity.CONSENT_BANNER_TYPE, consent);
        CMPConsentActivity activity = Robolectric.buildActivity(CMPConsentActivity.class, intent).setup().get();
        // The library is null when the account id is missing or not numeric, as the activity test
        // shows; in that case only the finish state is printed.
        if (activity.spConsentLib != null) {
            System.out.println("  consent service asked to load: " + activity.spConsentLib.loaded);
            View message = new View(activity);
            activity.spConsentLib.client.onUIReady(message);
            System.out.println("  message shown: " + message.isAttachedToWindow());
            // In settings mode a dismissal ends the privacy manager; otherwise consent arrives
            // with the same string on both sides and only the side named by consent applies.
            if (settings) {
                activity.spConsentLib.client.onAction(message, new ConsentAction(ActionType.PM_DISMISS));
            } else {
                String string = option("consentString", "consent-string");
                activity.spConsentLib.client.onConsentReady(new SPConsents(new Consent(consent.equals("GDPR"), string, null),
                        new Consent(consent.equals("USNAT"), null, List.of(new ConsentString(string)))));
            }
            // onUIFinished still runs after the activity has begun finishing, to show that the
            // view is detached either way.
            activity.spConsentLib.client.onUIFinished(message);
            System.out.println("  message removed: " + (message.getParent() == null));
        }
        // A consent screen that finished after consent reports RESULT_CANCELED, since the activity
        // sets no result.
        System.out.println("  screen finished: " + activity.isFinishing() + ", result code " + shadowOf(activity).getResultCode());

        System.out.println("== Text-to-speech panel");
        // The panel needs a real activity so that its layout inflates and its views can be found
        // by id.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextToSpeechView panel = new TextToSpeechView(host);
        panel.setTextToSpeechCallback(launcher);
        host.setContentView(panel);
        TextView label = panel.findViewById(R.id.tvCount);
        System.out.println("  label: " + label.getText());
        // With the defaults, max 10 and then index 2, the label becomes Paragraph 3/10, because
        // the zero-based index is shown plus one.
        messenger.invokeFromDart(TextToSpeechSDKLauncher.CHANNEL_NAME, "seekBarMaxSize",
                new HashMap<>(Map.of("max", Integer.parseInt(option("max", "10")), "playIndex", 0)));
        messenger.invokeFromDart(TextToSpeechSDKLauncher.CHANNEL_NAME, "updateSeekBar",
                new HashMap<>(Map.of("currentIndex", Integer.parseInt(option("index", "2")))));
        System.out.println("  label after Flutter's calls: " + label.getText());
        // Play and then pause send togglePlayback true and then false through the launcher, and
        // the shared handler prints both.
        panel.findViewById(R.id.imgPlay).performClick();
        panel.findViewById(R.id.imgPause).performClick();

        System.out.println("== Downloader");
        // Port 0 picks a free port; every path gets the same 200 response and body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<rss>hello</rss>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // This first download comes from the network and is kept only as a pending file until
        // fileParsedCorrectly promotes it into the cache.
        download(host, url);
        new PS_HttpRetrieverV25(host, url, null).fileParsedCorrectly(host, url, "feeds", false);
        System.out.println("  parsed: the download is now the cache");
        server.stop(0);
        // With no active network the retriever sees no connection, so this second download takes
        // the no-network path against the cache promoted above.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.out.println("  offline:");
        download(host, url);
    }

    /**
     * Blocks until finished or cancelled, polling up to 1000 times about 10 ms apart, roughly ten
     * seconds; failed does not end the wait, because the retriever tests show each failure
     * followed by a cache result or by cancelled.
     */
    private static void download(Context context, String url) throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag that the enclosing method can
        // read.
        boolean[] done = {false};
        new PS_HttpRetrieverV25(context, url, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
            @Override
            public void finished(String result, boolean fromCache) {
                System.out.println("  finished: " + result + " (from cache: " + fromCache + ")");
                done[0] = true;
            }

            @Override
            public void failed(DownloaderException ex) {
                System.out.println("  failed: " + ex.getError());
            }

            @Override
            public void cancelled() {
                System.out.println("  cancelled");
                done[0] = true;
            }
        }).execute();
        for (int i = 0; i < 1000 && !done[0]; i++) {
            // Listener callbacks posted to the main looper only run when it is idled, so the loop
            // idles it between sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
