/*
 * Base handler for credit-related requests that turns server errors into UI. An out-of-coins or
 * out-of-credits error asks whether to open the balance screen. A cannot-buy-free error asks the
 * user to confirm, and any other code shows a toast. The Context is held weakly, so a pending
 * request does not keep it reachable, and no UI is shown once it is gone. Subclasses supply
 * onSuccess and may override acceptNoFreeVote and denyErrorDialog, the empty hooks the dialog
 * buttons call.
 */
package com.zalsatix.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;

import java.lang.ref.WeakReference;

public abstract class CreditsNetworkResponseHandler<T> extends NetworkResponseHandler<T> {
    private WeakReference<Context> contextWeakReference;

    abstract public void onSuccess(T t);

    public CreditsNetworkResponseHandler(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void onServerFailed(GeneralResponse.Error error) {
        // The base handling runs first, then the dialogs or toast below.
        super.onServerFailed(error);
        handleServerError(error);
    }

    @Override
    public void onRequestAddedToQueue(int reqId) {

    }

    private void handleServerError(GeneralResponse.Error error) {
        final Context context = contextWeakReference.get();
        final String code = error.code;
        String message = error.message;

        // With no code there is nothing to match, so no UI is shown, not even a toast.
        if (context == null || code == null) {
            return;
        }

        // Compares against the wire strings, e.g. "OutOfCoinsException", since toString returns
        // the code and not the constant name.
        if (code.equals(AuthErrorCode.NO_COINS.toString()) || code.equals(AuthErrorCode.NO_CREDITS.toString())) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The balance screen class comes from the dispatcher; the dialog
                            // itself is not dismissed on this path.
                            Intent intent = new Intent(context, IliApplication.getInstance().getDispatcher().getBalanceActivityClass());
                            context.startActivity(intent);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            // Only NO_COINS or NO_CREDITS can reach this branch, so the hook
                            // receives one of those two.
                            denyErrorDialog(AuthErrorCode.fromCode(code));
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppSpecializedDialogs);
            builder.setMessage(message).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
        } else if(code.equals(AuthErrorCode.CANNOT_BUY_FREE.toString())) {
            showAlertDialog(message, context);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public, so callers can show the same yes/no prompt; only the Yes button reaches
     * acceptNoFreeVote.
     */
    public void showAlertDialog(String message, Context context)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        acceptNoFreeVote();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppSpecializedDialogs);
        builder.setMessage(message).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();

    }

    public void acceptNoFreeVote() {}

    public void denyErrorDialog(AuthErrorCode errorCode) {}

    @Override
    public void handleCommonErrorBehaviour() {

    }
}
