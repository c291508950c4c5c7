// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.data.network.model.optimized.USNatConsentData;

import java.util.List;

/** The consents of both campaigns, as the service reports them. */
public class SPConsents {
    private final Campaign gdpr;
    private final Campaign usNat;

    /**
     * Both getters never return null here, while the library gives null for a campaign not in the
     * config.
     */
    public SPConsents(Consent gdpr, Consent usNat) {
        this.gdpr = new Campaign(gdpr);
        this.usNat = new Campaign(usNat);
    }

    public Campaign getGdpr() {
        return gdpr;
    }

    public Campaign getUsNat() {
        return usNat;
    }

    public static class Campaign {
        private final Consent consent;

        Campaign(Consent consent) {
            this.consent = consent;
        }

        public Consent getConsent() {
            return consent;
        }
    }

    public static class Consent {
        private final boolean applies;
        private final String euconsent;
        private final List<USNatConsentData.ConsentString> consentStrings;

        public Consent(boolean applies, String euconsent, List<USNatConsentData.ConsentString> consentStrings) {
            this.applies = applies;
            this.euconsent = euconsent;
            this.consentStrings = consentStrings;
        }

        public boolean getApplies() {
            return applies;
        }

        public String getEuconsent() {
            return euconsent;
        }

        public List<USNatConsentData.ConsentString> getConsentStrings() {
            return consentStrings;
        }
    }
}
