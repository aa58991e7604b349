package com.zalsatix.model.dynamicauthentication;

import java.util.ArrayList;

/**
 * Sign-up tab: the form fields, the tab title and the submit style, which is always given.
 */
public class SignupPage extends BaseFieldPage {

    private String title;
    private Style submit;

    public String getTitle() {
        return title;
    }

    public Style getSubmit() {
        return submit;
    }

    @Override
    public ArrayList<Field> getVerificationFields() {
        ArrayList<Field> verificationFields = new ArrayList<>();
        for (Field field : fields) {
            // Keeps only fields flagged for sign-up verification. A new list is built on each
            // call.
            if (field.getSignupVerification()) {
                verificationFields.add(field);
            }
        }
        return verificationFields;
    }
}
