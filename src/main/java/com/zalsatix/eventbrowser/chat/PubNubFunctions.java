/*
 * Static helpers for the chat: formatTimeStamp picks a short or full date format depending on
 * whether the time falls after the start of today, and md5 returns the hex MD5 digest of a string.
 */
package com.zalsatix.eventbrowser.chat;

import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PubNubFunctions {
    public static String formatTimeStamp(long timeMillis){
        SimpleDateFormat fm;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Moves "now" to 00:00:00 of the current day, keeping the current millisecond, to serve as
        // the boundary for "today".
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        Calendar sentDate = Calendar.getInstance();
        sentDate.setTimeInMillis(timeMillis);

        // Times after that boundary show only the clock, e.g. "03:07 PM". Earlier ones also show
        // day, month and year.
        if(sentDate.compareTo(now) > 0){
            fm = new SimpleDateFormat("hh:mm a");
        }else{
            fm = new SimpleDateFormat("d/M/y hh:mm a");
        }

        return fm.format(sentDate.getTime());
    }

    public static String md5(String s){
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // In US-ASCII each character encodes to one byte, so s.length() is the byte count
            // passed to update.
            digest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
            byte[] magnitude = digest.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // The signum of 1 keeps the value non-negative. The width of 16 digest bytes << 1 = 32
            // zero-pads the result to exactly 32 hex digits, keeping leading zeros.
            return String.format("%0" + (magnitude.length << 1) + "x", bi);
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.toString(), e);
        }
        // Reached only when MD5 is unavailable; callers then get an empty string instead of an
        // exception.
        return "";
    }
}
