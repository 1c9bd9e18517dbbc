// Stand-in for GeckoView's WebResponse (the engine is served by no registry here): a response's URI
// and headers, with header names matched regardless of case.
package org.mozilla.geckoview;

import java.util.Map;
import java.util.TreeMap;

public class WebResponse {
    public final String uri;
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public WebResponse(String uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers.putAll(headers);
    }
}
