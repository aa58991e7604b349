/*
 * Pairs the shared request fields with the Type that Gson reads the answer body into.
 */
package com.zalsatix.network.requestFields;

import com.google.gson.Gson;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A request to the CMS server, whose answer is plain JSON (no envelope).
 */
public class CmsRequestFields<T> extends RequestFields {
    /**
     * A Type, not a Class, so generic results such as List<String> can be read; fromJson doesn't
     * check it against T.
     */
    private final Type responseType;

    public CmsRequestFields(NetworkMethodTypes method, String url, String body, Map<String, String> headers,
                            Type responseType, IliRequestTags tag) {
        super(method, url, body, headers, tag);
        this.responseType = responseType;
    }

    public T returnFromJson(Gson gson, String json) {
        return gson.fromJson(json, responseType);
    }
}
