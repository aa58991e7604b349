/*
 * Sends a phone subscription, with tokens and field values, through the application's requester,
 * holding the Context only weakly. On success it starts the splash activity on a fresh task,
 * finishes the verification activity if that is the context, and notifies the OnRequestFinished
 * listener. A server error shows a toast, and the listener is not notified. If the context has
 * already been collected, no request is sent.
 */
package com.zalsatix.eventbrowser.authentication;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SubscribeAsyncTask {
    private Map<String, String> tokens;
    private OnRequestFinished onRequestFinished;
    private Map<String, Object> fields;
    /**
     * A weak reference, so a pending request does not keep the activity alive. Every use checks it
     * for null.
     */
    private WeakReference<Context> context;

    public SubscribeAsyncTask(Context context, Map<String, String> tokens, Map<String, Object> fields,
                              OnRequestFinished onRequestFinished) {
        this.context = new WeakReference<Context>(context);
        this.tokens = tokens;
        this.fields = fields;
        this.onRequestFinished = onRequestFinished;
    }

    public void phoneSubscribe() {
        // With the context gone, nothing is sent and no callback follows.
        if (context.get() != null) {
            IliApplication.getInstance()
                    .getIliRequester()
                    .phoneSubscribe(tokens, fields, new NetworkResponseHandler<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject result) {
                            handleResult();
                        }

                        @Override
                        public void onRequestAddedToQueue(int queueSize) {
                            //TODO open a loading alert dialog with "please wait..."
                        }

                        @Override
                        public void onServerFailed(GeneralResponse.Error response) {
                            // The base handling runs first, and the message is then shown only if
                            // the context is still alive.
                            super.onServerFailed(response);
                            Context ctx = context.get();
                            if (ctx != null) {
                                Toast.makeText(ctx, response.getMessage(ctx), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {

                        }
                    });
        }
    }

    private void handleResult() {
        // on success subscription for phone number
        // launch the splash screen on a fresh task

        Context ctx = this.context.get();

        if (ctx != null) {
            Intent intent = new Intent(ctx, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
            // NEW_TASK lets a non-activity context start the splash. Combined with CLEAR_TASK, it
            // empties the existing task, so back does not return to the verification screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        }

        // instanceof is false for a null context, so this also covers a collected context.
        if (ctx instanceof IliVerificationActivity) {
            ((IliVerificationActivity) ctx).finish();
        }

        // The listener is notified even when the context was gone and no splash was started.
        onRequestFinished.onSignupLoginUpdateFinished();
    }
}
