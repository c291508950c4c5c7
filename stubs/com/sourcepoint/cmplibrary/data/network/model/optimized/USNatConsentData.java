// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary.data.network.model.optimized;

public class USNatConsentData {

    public static class ConsentString {
        private final String consentString;

        public ConsentString(String consentString) {
            this.consentString = consentString;
        }

        public String getConsentString() {
            return consentString;
        }
    }
}
