/*
 * Fixes the result type to CreditsResponse: the envelope's data plus a CoinsStats read from that
 * data's "stat" member.
 */
package com.zalsatix.network.requestFields;

import com.google.gson.Gson;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

/**
 * Credits request whose data also carries the user's new balance under "stat".
 */
public class CreditsAuthRequestFields<D> extends AuthRequestFields<CreditsResponse<D>, D> {

    public CreditsAuthRequestFields(NetworkMethodTypes method, String url, String body, Map<String, String> headers,
                                    IliRequestTags tag, Class<D> dataClass) {
        super(method, url, body, headers, tag, dataClass);
    }

    @Override
    public CreditsResponse<D> returnFromJson(Gson gson, GeneralResponse<D> response) {
        // The data is turned back into a JSON tree to reach "stat", so it must serialize to a JSON
        // object; otherwise getAsJsonObject throws, which RequesterInitiator reports as a
        // connection failure. A missing "stat" gives a null stat.
        final CoinsStats stat = gson.fromJson(gson.toJsonTree(response.getData()).getAsJsonObject().get("stat"), CoinsStats.class);
        return new CreditsResponse<>(response.getData(), stat);
    }
}
