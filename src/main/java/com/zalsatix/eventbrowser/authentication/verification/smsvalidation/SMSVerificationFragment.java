/*
 * Builds a verification screen for an SMS code, with one input per code position. The code can be
 * typed by hand or filled in from an SMS caught through the SMS Retriever API. The code length
 * comes from the host activity in onAttach, before onCreateView builds the inputs. The SMS
 * receiver is registered in onResume and unregistered in onPause or on timeout. Both entry paths
 * pass the field id and the code to the activity's onSendCodeListener and then disable submit
 * until onError or onResume enables it again.
 */
package com.zalsatix.eventbrowser.authentication.verification.smsvalidation;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationFragment;

import java.util.ArrayList;
import java.util.List;

public class SMSVerificationFragment extends IliVerificationFragment implements SmsVerificationBroadcastReceiver.OnOtpSmsReceived {

    private static final String TAG = SMSVerificationFragment.class.getSimpleName();
    protected TextView submit;
    protected TextView messageBox;
    private SmsVerificationBroadcastReceiver smsVerificationBroadcastReceiver;
    private boolean receiverRegistered;
    /**
     * This is read from the host activity in onAttach. It sets how many inputs are built and the
     * exact length an incoming code must have to be shown.
     */
    int token_length;
    private List<EditText> code_editTexts ;

    /**
     * One watcher is shared by every code input. It moves focus right after text is entered and
     * left after an input is emptied.
     */
    private TextWatcher textWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        code_editTexts = new ArrayList<>();

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focused view is cast to TextView, so focus is expected to sit on one of the
                // code inputs.
                TextView focusedView = (TextView) getActivity().getCurrentFocus();
                if (focusedView != null) {
                    boolean progress = focusedView.length() > 0;
                    View nextView = null;
                    if (progress) {
                        // With four inputs, typing into the second moves focus to the third, and
                        // clearing the third moves it back to the second. If focusSearch finds no
                        // view, focus stays where it is.
                        nextView = focusedView.focusSearch(View.FOCUS_RIGHT);
                    } else if (focusedView.length() == 0) {
                        nextView = focusedView.focusSearch(View.FOCUS_LEFT);
                    }

                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // The base layout supplies a container, and this fragment fills it with the SMS-specific
        // layout.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout child = root.findViewById(R.id.verification_specific_container);
        View v = inflater.inflate(R.layout.sms_validation_fragment, child);

        messageBox = v.findViewById(R.id.message_box);
        submit = v.findViewById(R.id.submit_sms_validation);

        LinearLayout codeContainer = v.findViewById(R.id.linearLayout_codeEditTexts);

        for (int i=0; i<token_length; i++) {
            // attachToRoot is false so that inflate returns the EditText itself; with true it
            // would return the container and the cast would fail.
            EditText editText = (EditText) inflater.inflate(R.layout.custom_code_edittext, codeContainer,false);
            editText.addTextChangedListener(textWatcher);
            code_editTexts.add(editText);
            codeContainer.addView(editText);
        }

        // The receiver takes this fragment as its callback, so onSmsReceived and onTimeout arrive
        // here.
        smsVerificationBroadcastReceiver = new SmsVerificationBroadcastReceiver(this);
        initiateSmsListener();

        initializeClickListeners();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        submit.setEnabled(true);
        // intent filter for incoming sms
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (getContext() != null && smsVerificationBroadcastReceiver != null) {
            // Because the receiver is registered with the SmsRetriever send permission, only
            // senders holding that permission can deliver to it.
            getContext().registerReceiver(smsVerificationBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
            receiverRegistered = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an IliVerificationActivity; any other host throws
        // ClassCastException here.
        token_length = ((IliVerificationActivity) context).getSmsVerificationCodeLength();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void initiateSmsListener() {
        if (getContext() == null) {
            return;
        }
        // The retriever is started each time the view is created. Success and failure are only
        // logged, so if the start fails, typing the code by hand is the only path left.
        Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started Retriever
                Log.d(TAG, "onSuccess: started listening to sms");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start Retriever
                Log.e(TAG, "onFailure: Failed to start task for listening to sms");
            }
        });
    }

    protected void initializeClickListeners() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IliVerificationActivity) getActivity()).onSendCodeListener(getField().getId() + "", getSecretCode());
                // Submit is disabled right after sending so the code is not sent again while the
                // request is pending.
                submit.setEnabled(false);
            }
        });
    }

    protected String getSecretCode() {
        // The inputs are joined in order; for example, inputs holding 1, 2, 3 and 4 give "1234".
        // An empty input adds nothing.
        StringBuilder code = new StringBuilder();
        for (EditText edittext_sec : code_editTexts) {
            code.append(edittext_sec.getText().toString());
        }
       return code.toString();
    }

    protected void setSecretCode(String secretCode) {
        // An empty string means reset, which clears every input. Any other string is applied only
        // when its length equals token_length, one character per input. For example, with length
        // 4, "123" is ignored and "1234" fills all four inputs.
        boolean reset = "".equals(secretCode);

        if (secretCode.length()!= token_length && !reset) {
            return;
        }
        for (int i =0;i<token_length; i++) {
            if (!reset) {
                code_editTexts.get(i).setText(String.valueOf(secretCode.charAt(i)));
            } else {
                code_editTexts.get(i).setText("");
            }
        }
    }

    @Override
    public void onError(String msg) {
        super.onError(msg);
        // On failure, the message is shown, the inputs are cleared and submit is enabled again for
        // a new attempt.
        messageBox.setText(msg);
        setSecretCode("");
        submit.setEnabled(true);
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        messageBox.setText(R.string.smsVerifiedSuccessfully);
    }

    @Override
    public void lockUi(boolean lock) {

    }

    @Override
    public void onSmsReceived(String sms) {
        // The retrieved text is used directly as the code. If its length differs from
        // token_length, the inputs stay unchanged but the text is still sent.
        submit.setEnabled(false);
        setSecretCode(sms);
        // When the fragment has no activity, nothing is sent and submit stays disabled.
        if (getActivity() != null) {
            ((IliVerificationActivity) getActivity()).onSendCodeListener(getField().getId() + "", sms);
        }
    }

    @Override
    public void onTimeout() {
        Toast.makeText(getContext(), R.string.smsTimedOut, Toast.LENGTH_SHORT).show();
        // Unregistered after a timeout as well; the next onPause then finds it unregistered.
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        // The flag is cleared before unregistering, so a later onPause or timeout finds the
        // receiver already unregistered and skips the call.
        if (receiverRegistered && smsVerificationBroadcastReceiver != null
                && getContext() != null) {
            receiverRegistered = false;
            Log.d(TAG, "unregisterReceiver: Unregistering sms BR");
            getContext().unregisterReceiver(smsVerificationBroadcastReceiver);
        }
    }
}
