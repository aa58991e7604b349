package com.zalsatix.eventbrowser.balance;

/**
 * One SMS the user's phone must send to complete an SMS purchase.
 */
public class SmsContent {
    private String toPhoneNumber;
    private String text;

    public String getToPhoneNumber() {
        return toPhoneNumber;
    }

    public String getText() {
        return text;
    }
}
