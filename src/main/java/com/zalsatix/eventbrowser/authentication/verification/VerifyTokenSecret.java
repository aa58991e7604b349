/*
 * Submits the secret the user entered for one field's token and reports the outcome through the
 * inherited preExecute, postExecute and handleException hooks, each keyed by the field id. The
 * token is looked up once in the constructor from the field-to-token map. The request id is
 * recorded when the request is queued, so cancel can drop it.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;

import com.google.gson.JsonNull;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

abstract class VerifyTokenSecret extends OnHandleToken {
    private static final String TAG = VerifyTokenSecret.class.getName();

    private WeakReference<Context> context;
    private String id;
    private String token;
    private String tokenSecret;
    private int submitVerificationRequestId;

    VerifyTokenSecret(Context con, String id, String secret, HashMap<String, String> tokenId) {
        this.context = new WeakReference<>(con);
        // If the field id is missing from the map, token is null and is sent as the map key.
        this.token = tokenId.get(id);
        this.id = id;
        this.tokenSecret = secret;
    }

    void verify() {
        if (context.get() == null) {
            return;
        }

        preExecute(id);

        // The server takes a token-to-secret map. Here it always holds exactly one entry, for
        // example {tokenA: "1234"}.
        HashMap<String, String> tokensSecretPair = new HashMap<>();
        tokensSecretPair.put(this.token, this.tokenSecret);

        IliApplication.getInstance().getIliRequester().submitVerification(tokensSecretPair, new NetworkResponseHandler<JsonNull>() {
            @Override
            public void onSuccess(JsonNull response) {
                postExecute(id);
            }

            @Override
            public void handleCommonErrorBehaviour() { }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // On a server failure, the server's own message text is passed on to
                // handleException.
                super.onServerFailed(error);
                handleException(error.getMessage(context.get()), id);
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError error) {
                super.onConnectionFailed(error);
                // The generic error string needs a live context, so a connection failure is not
                // reported once the context is gone.
                Context con = context.get();
                if (con == null) {
                    return;
                }
                handleException(con.getString(R.string.error), id);
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                submitVerificationRequestId = requestId;
            }
        });
    }

    public void cancel() {
        IliApplication.getInstance().getIliRequester()
                .cancelRequest(submitVerificationRequestId);
    }

    /**
     * Returns the secret exactly as it was given to the constructor.
     */
    String getTokenSecret() {
        return this.tokenSecret;
    }

}
