/*
 * Fixes the data type of a simple auth request to CoinsStats, so a caller gives only the method,
 * URL, body, headers and tag.
 */
package com.zalsatix.network.requestFields;

import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.network.IliRequestTags;
import com.zalsatix.network.NetworkMethodTypes;

import java.util.Map;

/**
 * Credits request whose data is the user's balance.
 */
public class SimpleCreditsAuthRequestFields extends SimpleAuthRequestFields<CoinsStats> {

    public SimpleCreditsAuthRequestFields(NetworkMethodTypes method, String url, String body, Map<String, String> headers,
                                          IliRequestTags tag) {
        // CoinsStats.class is the data class passed up, so the returned result is the parsed
        // CoinsStats object itself.
        super(method, url, body, headers, tag, CoinsStats.class);
    }
}
