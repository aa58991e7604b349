package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Implemented by the activity hosting the verification pages, which run the requests for them.
 */
public interface ClickListener {

    /**
     * Sends the secret entered for the field; null when the field is checked without one, as an
     * email confirmed by its link.
     */
    void onSendCodeListener(String fieldId, String authorizationCode);

    /**
     * Called when the user asks for the field's secret to be sent again. It takes only the field
     * id.
     */
    void onResendTokenSecretListener(String fieldId);
}
