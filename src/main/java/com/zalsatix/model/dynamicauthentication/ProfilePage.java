package com.zalsatix.model.dynamicauthentication;

import android.graphics.Color;

import com.zalsatix.utils.IliColorUtil;

import java.util.ArrayList;

/**
 * Profile screen: the form fields, the submit style and the background, an image over a colour
 * when the image is given.
 */
public class ProfilePage extends BaseFieldPage {

    private Style submit;
    private String backgroundImage;
    private String backgroundColor;

    public Style getSubmit() {
        return submit;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public int getBackgroundColor() {
        // Parsed on every read. Color.parseColor throws on an unreadable string.
        return Color.parseColor(IliColorUtil.getHexfromBootstrap(backgroundColor));
    }

    @Override
    public ArrayList<Field> getVerificationFields() {
        ArrayList<Field> verificationFields = new ArrayList<>();
        for (Field field : fields) {
            // Keeps only fields flagged for verification on update. A new list is built on each
            // call.
            if (field.getUpdateVerification()) {
                verificationFields.add(field);
            }
        }
        return verificationFields;
    }
}
