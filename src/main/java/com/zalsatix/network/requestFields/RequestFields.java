/*
 * Immutable request data except priority, which RequesterInitiator reads to order its queue; the
 * body and headers are used as given, and the tag only labels log lines there.
 */
package com.zalsatix.network.requestFields;

import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;
import com.zalsatix.network.NetworkPriorityTypes;

import java.util.Map;

/**
 * What both kinds of request share: method, URL, body (null = none), extra headers (may be null),
 * tag and queue priority.
 */
public abstract class RequestFields {
    private final NetworkMethodTypes method;
    private final String url;
    private final String body;
    private final Map<String, String> headers;
    private final IliRequestTags tag;
    /**
     * Starts as NORMAL; set it before the fields are queued, since the priority queue places a
     * request when it is inserted and a later change doesn't move it.
     */
    private NetworkPriorityTypes priority = NetworkPriorityTypes.NORMAL;

    /**
     * Package-private, so only types in this package, such as the Cms and Auth subclasses, can
     * call it.
     */
    RequestFields(NetworkMethodTypes method, String url, String body, Map<String, String> headers, IliRequestTags tag) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.tag = tag;
    }

    public NetworkMethodTypes getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public IliRequestTags getTag() {
        return tag;
    }

    public NetworkPriorityTypes getPriority() {
        return priority;
    }

    public void setPriority(NetworkPriorityTypes priority) {
        this.priority = priority;
    }
}
