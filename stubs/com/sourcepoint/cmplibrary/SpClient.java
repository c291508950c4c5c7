// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import org.json.JSONObject;

public interface SpClient {
    void onUIFinished(View view);

    void onSpFinished(SPConsents spConsents);

    void onError(Throwable throwable);

    void onConsentReady(SPConsents spConsents);

    void onMessageReady(JSONObject message);

    void onUIReady(View view);

    ConsentAction onAction(View view, ConsentAction consentAction);

    void onNoIntentActivitiesFound(String url);

    void onNativeMessageReady(MessageStructure structure, NativeMessageController controller);
}
