package com.zalsatix.eventbrowser.authentication.verification.smsvalidation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS retriever broadcast and hands the listener the verification code found in the
 * message, or tells it that the retriever timed out.
 */
public class SmsVerificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SmsVerificationBroadcastReceiver.class.getSimpleName();

    /**
     * The code is the first group of digits standing on its own, so the digits inside the app hash
     * at the end of the message are not taken.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\b\\d+\\b");

    private OnOtpSmsReceived listener;

    public SmsVerificationBroadcastReceiver(OnOtpSmsReceived listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so only the retriever's broadcast reaches the listener.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // Status codes other than SUCCESS and TIMEOUT end here without telling the listener.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                Matcher matcher = CODE_PATTERN.matcher(message);
                // Only the first match is passed. For "Your code is 123456", the listener gets
                // "123456". A message without a standalone digit run is only logged.
                if (matcher.find()) {
                    // The listener receives only the matched digits, not the whole message.
                    listener.onSmsReceived(matcher.group());
                } else {
                    Log.e(TAG, "No verification code in the received sms");
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                listener.onTimeout();
                break;
        }
    }

    public interface OnOtpSmsReceived {
        void onSmsReceived(String sms);

        void onTimeout();
    }
}
