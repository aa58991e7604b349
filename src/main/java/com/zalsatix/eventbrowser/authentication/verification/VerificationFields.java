package com.zalsatix.eventbrowser.authentication.verification;

import java.util.HashMap;

/**
 * Answer of a verification request: the token id the server issued for each field id that must be
 * verified (empty when none), and the length of the codes sent by SMS.
 */
public class VerificationFields {

    private HashMap<String, String> tokens;
    private int tokenLength;

    /**
     * The map is kept as given, so later changes by the caller show through getTokens.
     */
    public VerificationFields(HashMap<String, String> tokens, int tokenLength) {
        this.tokens = tokens;
        this.tokenLength = tokenLength;
    }

    public HashMap<String, String> getTokens() {
        return tokens;
    }

    public int getVerificationCodeLength() {
        return tokenLength;
    }
}
