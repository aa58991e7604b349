package com.zalsatix.model.dynamicauthentication;

import com.zalsatix.model.coins.CoinsStats;

/**
 * Data of a credits call together with the user's balance after it.
 */
public class CreditsResponse<T> {
    /**
     * Final fields, so a response never changes after construction.
     */
    private final T data;
    /**
     * Balance after the call.
     */
    private final CoinsStats stat;

    public CreditsResponse(T data, CoinsStats stat) {
        this.data = data;
        this.stat = stat;
    }

    public T getData() {
        return data;
    }

    public CoinsStats getStat() {
        return stat;
    }
}
