// Stand-in for Sourcepoint's consent library (a consent service, not served here): only what
// CMPConsentActivity uses. A test or the example plays the service through the client.
package com.sourcepoint.cmplibrary;

public interface NativeMessageController {
}
