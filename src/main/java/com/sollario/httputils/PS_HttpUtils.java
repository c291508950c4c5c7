package com.sollario.httputils;

public class PS_HttpUtils {

    /**
     * The cache key of a URL: spaces become %20, as PS_HttpRetrieverV25 does to its own copy, so a
     * caller's URL and the retriever's reach the same cache file.
     */
    public static String normalizeUrl(String url) {
        // Example: "feed a" becomes "feed%20a". All other characters stay as given.
        return url.replace(" ", "%20");
    }
}
