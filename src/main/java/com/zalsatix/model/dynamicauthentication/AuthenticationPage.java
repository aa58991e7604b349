package com.zalsatix.model.dynamicauthentication;

import android.graphics.Color;

import com.zalsatix.utils.IliColorUtil;

import java.io.Serializable;

/**
 * The authentication screen from configuration: its login and sign-up pages (either may be null),
 * the optional skip button, the background and the colour of the active tab. Colours are stored as
 * raw strings and converted on each read, like {@link Style}.
 */
public class AuthenticationPage implements Serializable {

    private LoginPage loginPage;
    /**
     * Null when there is no sign-up tab.
     */
    private SignupPage signupPage;
    private Style skipAuthentication;
    private String backgroundImage;
    private String backgroundColor;
    /**
     * Style of the active tab.
     */
    private Style active;

    public LoginPage getLoginPage() {
        return loginPage;
    }

    public SignupPage getSignupPage() {
        return signupPage;
    }

    /**
     * Null when the user may not skip authentication.
     */
    public Style getSkipAuthentication() {
        return skipAuthentication;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Parsed on every call. Color.parseColor throws IllegalArgumentException for a string it
     * cannot read.
     */
    public int getBackgroundColor() {
        return Color.parseColor(IliColorUtil.getHexfromBootstrap(backgroundColor));
    }

    public Style getActive() {
        return active;
    }
}
