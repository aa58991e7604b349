package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * A country: ISO alpha-2 code and phone calling code.
 */
@SuppressWarnings("serial")
public class CountryInfo implements Serializable {
    private String alpha2Code;
    /**
     * Text, so any formatting the server sends is kept.
     */
    private String phoneNumberCountryCode;

    public String getAlpha2Code() {
        return alpha2Code;
    }

    public String getPhoneNumberCountryCode() {
        return phoneNumberCountryCode;
    }
}
