// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.List;

public class SpConfig {
    public final int accountId;
    public final int propertyId;
    public final String propertyName;
    public final List<SpCampaign> campaigns;

    public SpConfig(int accountId, int propertyId, String propertyName, List<SpCampaign> campaigns) {
        this.accountId = accountId;
        this.propertyId = propertyId;
        this.propertyName = propertyName;
        this.campaigns = campaigns;
    }
}
