// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.exception.CampaignType;

public class SpCampaign {
    public final CampaignType campaignType;
    /** The group privacy-manager id, or null. */
    public final String groupPmId;

    public SpCampaign(CampaignType campaignType, String groupPmId) {
        this.campaignType = campaignType;
        this.groupPmId = groupPmId;
    }
}
