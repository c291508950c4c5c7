// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.ArrayList;
import java.util.List;

public class SpConfigDataBuilder {
    private int accountId;
    private int propertyId;
    private String propertyName;
    private final List<SpCampaign> campaigns = new ArrayList<>();

    public SpConfigDataBuilder addAccountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public SpConfigDataBuilder addPropertyId(int propertyId) {
        this.propertyId = propertyId;
        return this;
    }

    public SpConfigDataBuilder addPropertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    public SpConfigDataBuilder addCampaign(SpCampaign campaign) {
        campaigns.add(campaign);
        return this;
    }

    public SpConfigDataBuilder addCampaign(CampaignType campaignType) {
        return addCampaign(new SpCampaign(campaignType, null));
    }

    public SpConfig build() {
        return new SpConfig(accountId, propertyId, propertyName, campaigns);
    }
}
