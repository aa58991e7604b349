package com.zalsatix.utils;

public class IliMath {
  private static final long MILLION = 1000000;
    private static final long THOUSAND = 1000;
    private static final long HUNDRED_THOUSAND = 100000;
    private static final long HUNDRED = 100;

    /**
     * Takes a number and converts it to a string with "K" or "M" (depending on magnitude), keeping one decimal digit
     * when it is not zero.
     * @param digits the number to abbreviate
     * @return the abbreviated number
     */
    public static String digitsToAbbreviation(long digits){
        String abbreviation;
        long integerPart;
        long fractionalPart;
        if(digits >= MILLION){
            integerPart = digits / MILLION;
            // The decimal digit is truncated, never rounded: 1,999,999 gives "1.9M" and 1,050,000
            // gives "1M".
            fractionalPart = digits % MILLION / HUNDRED_THOUSAND;
            abbreviation = "" + integerPart;
            abbreviation = fractionalPart > 0 ? abbreviation + "." + fractionalPart : abbreviation;
            abbreviation = abbreviation + "M";
        }else if(digits >= THOUSAND){
            integerPart = digits / THOUSAND;
            // Same truncation here: 1,250 gives "1.2K" and 999,999 gives "999.9K".
            fractionalPart = digits % THOUSAND / HUNDRED;
            abbreviation = "" + integerPart;
            abbreviation = fractionalPart > 0 ? abbreviation + "." + fractionalPart : abbreviation;
            abbreviation = abbreviation + "K";
        }else{
            // Values below 1000, including all negative numbers, are printed as they are.
            abbreviation = "" + digits;
        }
        return abbreviation;
    }
}
