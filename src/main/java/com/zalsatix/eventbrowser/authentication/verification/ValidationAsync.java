/*
 * Sends the entered field values to the server for verification and picks the next screen from the
 * reply. If the reply holds at least one token, the verification activity opens with the tokens,
 * values, fields and validation type. A null or empty token list goes to the EmptyTokenListener
 * instead. A progress dialog is closed only when the held context is a ProfileActivity.
 * OnRequestFinished is signalled after a common error, or after a result that was handled while
 * the context was still alive.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ValidationAsync {
    private final String TAG = ValidationAsync.class.getName();
    private Field[] fields;
    /**
     * The context is held weakly so a pending request does not keep the screen alive, and every
     * use checks it for null first.
     */
    private WeakReference<Context> contextWeakReference;
    private HashMap<String, Object> fieldsIdValuePair;
    private ValidationType validationType;
    private EmptyTokenListener emptyTokenListener;
    private OnRequestFinished onRequestFinished;

    public ValidationAsync (Field[] fields, HashMap<String, Object> fieldIdFieldValuePair, ValidationType validationType, Context context, EmptyTokenListener emptyTokenListener, OnRequestFinished onRequestFinished) {
        this.fields = fields;
        this.fieldsIdValuePair = fieldIdFieldValuePair;
        this.validationType = validationType;
        this.contextWeakReference = new WeakReference<>(context);
        this.emptyTokenListener = emptyTokenListener;
        this.onRequestFinished = onRequestFinished;
    }

    public void requestVerification() {
        IliApplication.getInstance().getIliRequester().requestVerification(fieldsIdValuePair, validationType, new NetworkResponseHandler<VerificationFields>() {

            @Override
            public void onSuccess(VerificationFields response) {
                handleResult(response);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleRequestFinished();
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                if (contextWeakReference.get() != null) {
                    Toast.makeText(contextWeakReference.get(), error.getMessage(contextWeakReference.get()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {

            }
        });
    }

    protected void handleResult(VerificationFields verificationFields) {
        cancelProgress();
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        // For example, a reply with 2 tokens opens the verification screen. With 0 tokens or a
        // null list, onEmptyToken receives the original value map, but only if a listener was
        // given.
        if (verificationFields.getTokens() != null && verificationFields.getTokens().size() > 0) {
            IliVerificationActivity.startIntent(context,verificationFields, fieldsIdValuePair, fields, validationType);
        } else {
            if (emptyTokenListener != null) {
                emptyTokenListener.onEmptyToken(fieldsIdValuePair);
            }
        }
        onRequestFinished.onSignupLoginUpdateFinished();
    }

    private void cancelProgress() {
        if (contextWeakReference.get() == null) return;

        // Only a ProfileActivity has its progress dialog closed here; any other context is left as
        // it is.
        if (contextWeakReference.get() instanceof ProfileActivity) {
            ((ProfileActivity) contextWeakReference.get()).cancelProgressDialog();
        }
    }

    private void setButtonEnabled() {
        onRequestFinished.onSignupLoginUpdateFinished();
    }

    private void handleRequestFinished() {
        // termination block
        cancelProgress();
        setButtonEnabled();
    }


    /**
     * This receives the submitted field-id-to-value map when the server returns no tokens to
     * verify.
     */
    public interface EmptyTokenListener {
        void onEmptyToken(HashMap<String, Object> fieldIdInputValueMap);
    }
}
