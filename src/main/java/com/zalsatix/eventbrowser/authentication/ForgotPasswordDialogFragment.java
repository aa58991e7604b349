/*
 * Shows a dialog where the user enters an email address and asks the server to send a
 * password-change email to it. Tapping confirm validates the address, which also stores it in the
 * email field. Only a valid address starts SendForgotPassword, which shows a progress dialog,
 * sends the request and, on success, swaps the progress for an alert showing the server's reply.
 * Pressing OK on that alert dismisses this dialog too.
 */
package com.zalsatix.eventbrowser.authentication;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

/**
 * The dialog that appears, holds the layout of an email editText and confirm button of the form
 * to be filled to receive an email to change the password
 */
public class ForgotPasswordDialogFragment extends DialogFragment {

    private static final String TAG = ForgotPasswordDialogFragment.class.getName();

    /**
     * the email entered in the editText
     */
    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.forgot_password));
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogForceTitle);
        View dialogView = inflater.inflate(R.layout.forgot_password_fragment, container);
        dialogView.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty or malformed address only shows a toast, and the dialog stays open for
                // another try.
                if (!isValidEmail()) {
                    handleInvalidEmail();
                } else {
                    new SendForgotPassword().forgetPassword();
                }
            }
        });
        return dialogView;
    }

    /**
     * When the {@link #isValidEmail()} returns false, this method is called
     */
    public void handleInvalidEmail() {
        Toast.makeText(getActivity(), getString(R.string.plsEnterValidEmail), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * checks if the entered email is correct and no empty.
     *
     * @return true if the email is correct ore false otherwise
     */
    public boolean isValidEmail() {
        // Looks the field up through getView(), so it works only after onCreateView has returned
        // the inflated view.
        TextView textView = (TextView) getView().findViewById(R.id.email);
        // Stored as a side effect: SendForgotPassword sends this field, so isValidEmail has to run
        // before forgetPassword.
        email = textView.getText().toString();
        CharSequence data = textView.getText();
        return !TextUtils.isEmpty(data) && Patterns.EMAIL_ADDRESS.matcher(data).matches();
    }



    /**
     * Runs one forgot-password request and owns the progress dialog shown while it is pending.
     */
    class SendForgotPassword {

        private ProgressDialog progress;

        private String retData = "";

        private void preExecute() {
            progress = new ProgressDialog(getActivity(), R.style.AppSpecializedDialogs);
            progress.setTitle(R.string.loadingMessage);
            progress.show();
        }


        void forgetPassword() {
            preExecute();
            IliApplication.getInstance().getIliRequester().forgetPassword(email, new NetworkResponseHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handleResult(result);
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    // A common error only closes the progress dialog, leaving the forgot-password
                    // dialog open.
                    cancelProgressBar();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);
                    // After the base handling, the server's own error text is shown in a toast.
                    Toast.makeText(getActivity(), error.getMessage(getActivity()), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestAddedToQueue(int requestId) {
                }
            });
        }

        private void handleResult(String retrievedData) {
            cancelProgressBar();

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(),
                    R.style.AppSpecializedDialogs);

            // setCancelable(false) blocks back and outside taps, so OK is the only way out of the
            // alert.
            builder.setMessage(retData)
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Closes the forgot-password dialog along with the alert.
                                    dismiss();
                                }
                            });

            builder.setTitle(R.string.forgot_password);
            // This replaces the message set earlier from retData, so the alert shows the string
            // returned by the server.
            builder.setMessage(retrievedData);
            builder.create().show();
        }

        private void cancelProgressBar() {
            // Any exception from cancel is logged rather than thrown, so the result alert in
            // handleResult still appears.
            try {
                progress.cancel();
            } catch (Exception e) {
                Log.e(TAG, "Error while canceling the progress bar", e);
            }
        }
    }
}
