/*
 * Maps server error code strings to enum constants and back. toString gives the wire string, and
 * fromCode looks the string up in a static map.
 */
package com.zalsatix.network;

import java.util.HashMap;
import java.util.Map;

public enum AuthErrorCode {
    NO_COINS("OutOfCoinsException"),
    NO_CREDITS("OutOfCreditsException"),
    CANNOT_BUY_FREE("CannotBuyFree"),
    BAD_EMOTICONS("BadEmoticons"),
    UNKNOWN_ERROR("UnknownException");

    /**
     * Must match the constructor codes one for one; a new constant also needs a put here or
     * fromCode will report it as UNKNOWN_ERROR.
     */
    private static final Map<String, AuthErrorCode> fromCodeToAuthError = new HashMap<String, AuthErrorCode>();
    static {
        fromCodeToAuthError.put("OutOfCoinsException", NO_COINS);
        fromCodeToAuthError.put("OutOfCreditsException", NO_CREDITS);
        fromCodeToAuthError.put("CannotBuyFree", CANNOT_BUY_FREE);
        fromCodeToAuthError.put("BadEmoticons", BAD_EMOTICONS);
        fromCodeToAuthError.put("UnknownException", UNKNOWN_ERROR);
    }

    String code;

    AuthErrorCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * An unlisted code such as "Foo" gives UNKNOWN_ERROR, and so does null, since HashMap accepts
     * a null key without throwing.
     */
    public static AuthErrorCode fromCode(String code) {
        if (fromCodeToAuthError.containsKey(code)) return fromCodeToAuthError.get(code);
        return UNKNOWN_ERROR;
    }
}
