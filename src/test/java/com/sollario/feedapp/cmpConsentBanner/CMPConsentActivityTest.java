/*
 * Drives CMPConsentActivity under Robolectric, invoking the consent library's client callbacks by
 * hand and recording what the plugin channel sends to Flutter. Each test attaches CMPConsentPlugin
 * to a LocalMessenger first and detaches it afterwards, so the static channel is renewed for every
 * test. The cases cover the normal consent flow, how the consent type is chosen, service errors,
 * the settings path through the privacy manager, and bad intent extras.
 */
package com.sollario.feedapp.cmpConsentBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.data.network.model.optimized.USNatConsentData.ConsentString;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.ActionType;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents.Consent;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.LocalMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CMPConsentActivityTest {

    private final LocalMessenger messenger = new LocalMessenger();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(messenger);
    private final CMPConsentPlugin plugin = new CMPConsentPlugin();
    /**
     * Each Flutter call is stored as "method arguments", so assertions compare whole strings that
     * include the argument map's toString.
     */
    private final List<String> flutter = new ArrayList<>();

    @Before
    public void attach() {
        plugin.onAttachedToEngine(binding);
        messenger.setDartHandler(CMPConsentPlugin.CHANNEL_NAME, (call, result) -> flutter.add(call.method + " " + call.arguments));
    }

    @After
    public void detach() {
        // Detaching clears the static channel, so a later test's sends cannot reach this test's
        // messenger.
        plugin.onDetachedFromEngine(binding);
    }

    /**
     * Only the account id varies, so tests can pass null or a non-numeric value in its place.
     */
    private static Intent intent(String accountId) {
        return new Intent()
                .putExtra(CMPConsentActivity.ACCOUNT_ID, accountId)
                .putExtra(CMPConsentActivity.PROPERTY_ID, "33")
                .putExtra(CMPConsentActivity.PROPERTY_NAME, "example.com")
                .putExtra(CMPConsentActivity.GDPR_PM_ID, "111")
                .putExtra(CMPConsentActivity.USNAT_PM_ID, "222");
    }

    private static CMPConsentActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume, so the extras have already
        // been read and a load already requested before the test sees the activity.
        return Robolectric.buildActivity(CMPConsentActivity.class, intent).setup().get();
    }

    /**
     * The GDPR consent carries "eu-string"; the US national consent carries two strings, and only
     * the first is expected in Flutter's message.
     */
    private static SPConsents consents(boolean gdprApplies, boolean usNatApplies) {
        return new SPConsents(new Consent(gdprApplies, "eu-string", null),
                new Consent(usNatApplies, null, List.of(new ConsentString("usnat-1"), new ConsentString("usnat-2"))));
    }

    @Test
    public void consentReadyIsSentToFlutterAndFinishes() {
        CMPConsentActivity activity = start(intent("22"));
        SpConsentLib lib = activity.spConsentLib;
        // The default path loads the ordinary message and passes both privacy-manager ids into the
        // campaign config, GDPR first and USNAT second.
        assertEquals("message", lib.loaded);
        assertEquals("111", lib.config.campaigns.get(0).groupPmId);
        assertEquals("222", lib.config.campaigns.get(1).groupPmId);

        View message = new View(activity);
        lib.client.onUIReady(message);
        // onUIReady must put the message view into the window, and onUIFinished must take it out
        // again.
        assertTrue(message.isAttachedToWindow());
        lib.client.onUIFinished(message);
        assertNull(message.getParent());

        lib.client.onConsentReady(consents(true, true));
        // With both GDPR and USNAT applying, USNAT is reported with its first string; the activity
        // then finishes without setting a result, so the code stays RESULT_CANCELED.
        assertEquals(List.of("consentBannerType {consentString=usnat-1, consentType=USNAT}"), flutter);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void consentTypeIsGdprOrElseRow() {
        // GDPR alone gives the EU string; when neither applies, the type is ROW and the string is
        // NONE.
        start(intent("22")).spConsentLib.client.onConsentReady(consents(true, false));
        start(intent("22")).spConsentLib.client.onConsentReady(consents(false, false));
        assertEquals(List.of("consentBannerType {consentString=eu-string, consentType=GDPR}",
                "consentBannerType {consentString=NONE, consentType=ROW}"), flutter);
    }

    @Test
    public void consentServiceErrorFinishes() {
        CMPConsentActivity activity = start(intent("22"));
        // A library error finishes the screen and sends nothing to Flutter.
        activity.spConsentLib.client.onError(new IllegalStateException("message failed to load"));
        assertTrue(activity.isFinishing());
        assertTrue(flutter.isEmpty());
    }

    @Test
    public void settingsOpenThePrivacyManagerAndItsDismissalFinishes() {
        // FLAG_LOAD_SETTINGS switches to loading the privacy manager with PM_ID, the PURPOSES tab
        // and the campaign named by CONSENT_BANNER_TYPE; the lowercase "usnat" still maps to
        // USNAT.
        CMPConsentActivity activity = start(intent("22")
                .putExtra(CMPConsentActivity.FLAG_LOAD_SETTINGS, true)
                .putExtra(CMPConsentActivity.CONSENT_BANNER_TYPE, "usnat")
                .putExtra(CMPConsentActivity.PM_ID, "999"));
        SpConsentLib lib = activity.spConsentLib;
        assertEquals("privacyManager 999 PURPOSES USNAT", lib.loaded);

        ConsentAction accept = new ConsentAction(ActionType.ACCEPT_ALL);
        // An action other than a dismissal is returned unchanged and leaves the screen open;
        // PM_DISMISS finishes it, and neither action sends anything to Flutter.
        assertSame(accept, lib.client.onAction(new View(activity), accept));
        assertFalse(activity.isFinishing());
        lib.client.onAction(new View(activity), new ConsentAction(ActionType.PM_DISMISS));
        assertTrue(activity.isFinishing());
        assertTrue(flutter.isEmpty());
    }

    @Test
    public void missingExtraFinishesAtOnceAndBadIdLoadsNothing() {
        // With no account id the activity finishes during creation and never builds the library; a
        // non-numeric id also leaves the library unbuilt but keeps the screen open.
        CMPConsentActivity missing = start(intent(null));
        assertTrue(missing.isFinishing());
        assertNull(missing.spConsentLib);

        CMPConsentActivity notNumeric = start(intent("abc"));
        assertFalse(notNumeric.isFinishing());
        assertNull(notNumeric.spConsentLib);
    }
}
