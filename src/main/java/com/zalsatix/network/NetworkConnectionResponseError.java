package com.zalsatix.network;

/**
 * Failure of a request that gave no usable server answer; the status is -1 when no response came.
 */
public class NetworkConnectionResponseError extends Exception {

    public NetworkConnectionResponseError(int statusCode, Throwable cause) {
        // For example, status 502 gives "HTTP status 502". The cause may be null.
        super("HTTP status " + statusCode, cause);
    }
}
