/*
 * Asks the server to resend one verification token for a single field. The call is bracketed by
 * the inherited preExecute and postExecute hooks, each keyed by the field id, and failures go to
 * handleException. The queued request id is kept so cancel can drop the request later.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;

import com.google.gson.JsonNull;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

abstract class RequestResendOfToken extends OnHandleToken {
    private static final String TAG = RequestResendOfToken.class.getName();

    /**
     * This is set only when the requester reports the request as queued, and cancel uses whatever
     * value it holds at that moment.
     */
    private int resendVerificationRequestId;
    private WeakReference<Context> context;
    private String token;
    private String fieldId;

    RequestResendOfToken(Context con, String fieldId, String token) {
        this.context = new WeakReference<>(con);
        this.token = token;
        this.fieldId = fieldId;
    }

    void requestResend() {
        // Once the context has been collected, nothing runs, not even preExecute, so no hook fires
        // for a screen that is gone.
        if (context.get() == null) {
            return;
        }
        preExecute(fieldId);
        ArrayList<String> tokens = new ArrayList<>();
        tokens.add(this.token);
        IliApplication.getInstance().getIliRequester().resendVerification(tokens, new NetworkResponseHandler<JsonNull>() {
            @Override
            public void onSuccess(JsonNull response) {
                postExecute(fieldId);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleException("error", fieldId);
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                resendVerificationRequestId = requestId;
            }
        });
    }

    public void cancel() {
        IliApplication.getInstance().getIliRequester()
                .cancelRequest(resendVerificationRequestId);
    }
}
