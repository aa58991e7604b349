/*
 * Adds the data class to the shared request fields; subclasses turn an error-free envelope into
 * the handler's result in returnFromJson.
 */
package com.zalsatix.network.requestFields;

import com.google.gson.Gson;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

/**
 * A request to the auth server, whose answer is a GeneralResponse envelope with data of dataClass.
 */
public abstract class AuthRequestFields<T, D> extends RequestFields {
    /**
     * Needed because D is erased at run time: RequesterInitiator builds the GeneralResponse<D>
     * type from it with TypeToken.
     */
    private final Class<D> dataClass;

    public AuthRequestFields(NetworkMethodTypes method, String url, String body, Map<String, String> headers,
                             IliRequestTags tag, Class<D> dataClass) {
        super(method, url, body, headers, tag);
        this.dataClass = dataClass;
    }

    public Class<D> getDataClass() {
        return dataClass;
    }

    public abstract T returnFromJson(Gson gson, GeneralResponse<D> response);
}
