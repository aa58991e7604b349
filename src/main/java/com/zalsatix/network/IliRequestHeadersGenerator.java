/*
 * Collects header pairs in the Builder's HashMap; build passes that same map, not a copy, so later
 * builder calls also change built headers. Repeating addSendJson leaves one Content-Type entry.
 */
package com.zalsatix.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra request headers, built with the Builder.
 */
public class IliRequestHeadersGenerator {
    private final Map<String, String> headers;

    private IliRequestHeadersGenerator(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {
        private final Map<String, String> headers = new HashMap<>();

        public Builder addSendJson() {
            headers.put("Content-Type", "application/json");
            return this;
        }

        public IliRequestHeadersGenerator build() {
            return new IliRequestHeadersGenerator(headers);
        }
    }
}
