/*
 * Shows the email address being verified inside the shared verification page and turns its two
 * buttons into calls on the hosting activity. One button asks for the email to be sent again, and
 * the other asks for the email to be checked, passing a null code. Each time the page resumes, it
 * fires that check once after one second. The simulateClick flag keeps an error from that
 * automatic check out of the report line, and onSuccess and onError both clear the flag. Loading,
 * success and error states arrive from the activity through the base class hooks.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;

public class EmailVerificationFragment extends IliVerificationFragment{

    private static final String TAG = EmailVerificationFragment.class.getName();
    private TextView mResendEmail;
    private TextView mContinueButton;
    private TextView mEmailTextView;
    private TextView mReportMessage;
    private TextView mEmailHint;
    /**
     * True from onResume until the next onError or onSuccess; while it is set, onError shows no
     * message.
     */
    private boolean simulateClick = false;


    @Override
    public void lockUi(boolean isLocking) {
        // While a request is running, the resend link is disabled and the hint is hidden.
        mResendEmail.setEnabled(!isLocking);
        mEmailHint.setVisibility(isLocking?View.INVISIBLE:View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup matriochka = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout innerRelativeLay = matriochka.findViewById(R.id.verification_specific_container);
        // Given a parent, inflate attaches the email layout to the specific container and returns
        // that container, so the lookups below search inside it.
        View rtn = inflater.inflate(R.layout.email_verification_fragment, innerRelativeLay);

        mEmailTextView = rtn.findViewById(R.id.email_to_verify);
        mEmailHint  = rtn.findViewById(R.id.email_verification_hint);
        mEmailTextView.setText(getField().getUserInput());
        mReportMessage = rtn.findViewById(R.id.email_report_message);

        mResendEmail = rtn.findViewById(R.id.resend_email);
        mResendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickListener) getActivity()).onResendTokenSecretListener(""+getField().getId());
                mReportMessage.setText(R.string.emailResent);
            }
        });
        mContinueButton = rtn.findViewById(R.id.email_verified_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickListener) getActivity()).onSendCodeListener(""+getField().getId(), null);
                Log.i(TAG , "Email Button Pressed");
            }
        });

        return matriochka;
    }

    @Override
    public void onError(String errorMessage){
        super.onError(errorMessage);
        if(!simulateClick){
            mReportMessage.setText(errorMessage);
        }
        simulateClick = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(getActivity () != null) {
                    ((ClickListener) getActivity()).onSendCodeListener("" + getField().getId(), null);
                }
                Log.i(TAG , "Email Button Auto Pressed");
            }
        }, 1000);
        // The flag is set after posting, but the runnable only runs a second later, so the flag is
        // already true when that automatic check reports back.
        simulateClick = true;

    }


    @Override
    public void onSuccess(){
        super.onSuccess();
        mReportMessage.setText(R.string.successfullEmailMessage);
        simulateClick = false;
    }

}
