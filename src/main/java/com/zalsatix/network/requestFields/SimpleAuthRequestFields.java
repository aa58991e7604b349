/*
 * Holds the request parts for a request whose parsed result has the same type T as the envelope's
 * data, so no mapping step sits between parsing and the caller.
 */
package com.zalsatix.network.requestFields;

import com.google.gson.Gson;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

/**
 * Auth request whose result is the envelope's data as it is.
 */
public class SimpleAuthRequestFields<T> extends AuthRequestFields<T, T> {

    public SimpleAuthRequestFields(NetworkMethodTypes method, String url, String body, Map<String, String> headers,
                                   IliRequestTags tag, Class<T> dataClass) {
        super(method, url, body, headers, tag, dataClass);
    }

    /**
     * The Gson instance is ignored here: the envelope's data is already of type T, so it is handed
     * back unchanged.
     */
    @Override
    public T returnFromJson(Gson gson, GeneralResponse<T> response) {
        return response.getData();
    }
}
