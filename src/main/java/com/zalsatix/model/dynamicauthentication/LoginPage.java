/*
 * Login tab configuration; it differs from SignupPage and ProfilePage only in its extra styles and
 * social flags and in picking fields by getLoginVerification.
 */
package com.zalsatix.model.dynamicauthentication;

import java.util.ArrayList;

/**
 * Login tab: the form fields, its submit and forgot-password styles (null when not offered) and
 * which social logins are shown.
 */
public class LoginPage extends BaseFieldPage {

    private String title;
    private Style submit;
    private Style forgetPassword;
    private boolean facebook;
    private boolean twitter;
    private boolean googlePlus;

    public String getTitle() {
        return title;
    }

    public Style getSubmit() {
        return submit;
    }

    public Style getForgetPassword() {
        return forgetPassword;
    }

    public boolean hasFacebook() {
        return facebook;
    }

    public boolean hasTwitter() {
        return twitter;
    }

    public boolean hasGooglePlus() {
        return googlePlus;
    }

    @Override
    public ArrayList<Field> getVerificationFields() {
        // A new list on each call, in the order of the inherited fields, holding only those marked
        // for login verification; no marked fields gives an empty list.
        ArrayList<Field> verificationFields = new ArrayList<>();
        for (Field field : fields) {
            if (field.getLoginVerification()) {
                verificationFields.add(field);
            }
        }
        return verificationFields;
    }
}
