/*
 * Sends an account-cancellation request through the application's requester and reacts to the
 * reply for whichever Context started it. A successful reply goes to handlePostExecute, which
 * either shows the server's message in a dialog and acts when OK is tapped, or closes screens at
 * once. handleFinish and handleRequestFinished close an IliVerificationActivity and tell an
 * OnRequestFinished context that the request is over, so it can reset its controls.
 */
package com.zalsatix.eventbrowser.authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.AccountState;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CancelAsyncTask {
    private static final String TAG = CancelAsyncTask.class.getSimpleName();


    /**
     * Held weakly so a pending request does not keep the screen alive; each use reads it again and
     * may get null once the Context is gone.
     */
    private WeakReference<Context> context;


    public CancelAsyncTask(Context context) {
        this.context = new WeakReference<>(context);
    }


    /**
     * Does nothing if the Context is already gone. An optional first argument is cast to the
     * request parameter map; with no arguments, as in CancelAccountActivity.onEmptyToken, null is
     * passed to the requester.
     */
    public void cancelAccount(Object... params) {
        if (context.get() != null) {

            Map<String, String> requestParams = null;

            if (params.length > 0)
                requestParams = (Map<String, String>) params[0];

            IliApplication.getInstance().getIliRequester().cancelAccount(requestParams, new NetworkResponseHandler<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    handlePostExecute(result);
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    // On a common error only the finish notification is sent, so
                    // CancelAccountActivity closes its progress dialog and re-enables submit once
                    // its profile page has loaded.
                    handleRequestFinished(context.get());
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);
                    Toast.makeText(context.get(), error.getMessage(context.get()), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestAddedToQueue(int requestId) {
                }
            });
        }
    }



    private void handlePostExecute(Map<String, Object> result) {
        final Context context = this.context.get();
        if (context != null) {
            String message = (String) result.get("message");
            // The reply is expected to hold a String under "message" and an AccountState under
            // "account_state".
            final boolean cancelled = ((AccountState) result.get("account_state")).isCancelled();

            if (message != null && !message.isEmpty()) {
                new AlertDialog.Builder(context, R.style.AppSpecializedDialogs).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A cancelled account logs out and clears the cache; otherwise the
                        // verification screen closes, listeners are notified, and PageActivity
                        // comes forward, with REORDER_TO_FRONT moving an existing instance up
                        // instead of stacking a new one.
                        if (cancelled) {
                            IliApplication.getInstance().logoutAndClearCache(context);
                        } else {
                            handleFinish(context);
                            Intent intent = new Intent(context, PageActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    }
                }).show();
            } else {

                // With no message there is no dialog, and the screens close straight away.
                handleFinish(context);
                if (context instanceof CancelAccountActivity) {
                    ((CancelAccountActivity) context).finish();
                }
            }
        }


    }

    private void handleFinish(Context context) {
        if (context instanceof IliVerificationActivity) {
            ((IliVerificationActivity) context).finish();
        }

        handleRequestFinished(context);
    }

    private void handleRequestFinished(Context context) {

        if (context instanceof OnRequestFinished) {
            ((OnRequestFinished) context).onSignupLoginUpdateFinished();
        }
    }


}
