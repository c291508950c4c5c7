// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.PMTab;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

/** Keeps its config, activity and client, and records what it was last asked to load. */
public class SpConsentLib {
    public final SpConfig config;
    public final Activity activity;
    public final SpClient client;
    /** "message", or "privacyManager <pmId> <tab> <campaign>"; null until asked. */
    public String loaded;

    public SpConsentLib(SpConfig config, Activity activity, SpClient client) {
        this.config = config;
        this.activity = activity;
        this.client = client;
    }

    /**
     * Only records the request, while the real library fetches the message and answers through the
     * client.
     */
    public void loadMessage() {
        loaded = "message";
    }

    public void loadPrivacyManager(String pmId, PMTab pmTab, CampaignType campaignType, boolean useGroupPmIfAvailable) {
        loaded = "privacyManager " + pmId + " " + pmTab + " " + campaignType;
    }

    public void showView(View view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void removeView(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
    }

    public void dispose() {
        // The stand-in holds no connection or web view to release.
    }
}
