/*
 * Checks that numbers under 1000 stay as they are, while thousands and millions get K or M with
 * one truncated decimal.
 */
package com.zalsatix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IliMathTest {

    @Test
    public void abbreviatesThousandsAndMillionsKeepingOneTruncatedDigit() {
        assertEquals("999", IliMath.digitsToAbbreviation(999));
        assertEquals("1.2K", IliMath.digitsToAbbreviation(1250));
        // 1050 gives 1.05 thousands, cut to 1.0, and the zero decimal is dropped to leave "1K".
        assertEquals("1K", IliMath.digitsToAbbreviation(1050));
        assertEquals("1.9M", IliMath.digitsToAbbreviation(1999999));
    }
}
