package com.zalsatix.network;

import com.zalsatix.model.dynamicauthentication.GeneralResponse;

/**
 * Callbacks of one queued request; every method is called on the main thread. Both failure kinds
 * end in handleCommonErrorBehaviour unless a subclass overrides them without calling super.
 */
public abstract class NetworkResponseHandler<T> {

    /**
     * Runs on the main thread. The result can be null, for example when a CMS answer body is
     * empty.
     */
    public abstract void onSuccess(T result);

    /**
     * Called synchronously when the request is queued; the id can be passed to cancelRequest.
     */
    public abstract void onRequestAddedToQueue(int requestId);

    /**
     * Runs at most once per request, and only when neither onSuccess nor the other failure path
     * has run.
     */
    public abstract void handleCommonErrorBehaviour();

    /**
     * The server answered with an error envelope.
     */
    public void onServerFailed(GeneralResponse.Error error) {
        handleCommonErrorBehaviour();
    }

    /**
     * No usable answer: I/O failure, HTTP error without an error envelope, or an unreadable body.
     */
    public void onConnectionFailed(NetworkConnectionResponseError error) {
        handleCommonErrorBehaviour();
    }
}
