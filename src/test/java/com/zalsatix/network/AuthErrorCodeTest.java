/*
 * Checks that AuthErrorCode.fromCode maps back every constant's toString, and that unknown text or
 * null gives UNKNOWN_ERROR.
 */
package com.zalsatix.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthErrorCodeTest {

    @Test
    public void serverCodesMapToTheirConstantsAndAnythingElseToUnknown() {
        for (AuthErrorCode code : AuthErrorCode.values()) {
            assertEquals(code, AuthErrorCode.fromCode(code.toString()));
        }
        assertEquals(AuthErrorCode.UNKNOWN_ERROR, AuthErrorCode.fromCode("Foo"));
        assertEquals(AuthErrorCode.UNKNOWN_ERROR, AuthErrorCode.fromCode(null));
    }
}
