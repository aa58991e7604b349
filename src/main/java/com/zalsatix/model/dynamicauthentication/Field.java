/*
 * Describes one server-defined form field and applies its style to the widget built for it. A
 * field has a role and an input type from the constants below, plus an optional regex, a list of
 * id/value choices, a token key, the user's current input and flags for verification on login,
 * sign-up or update. Each copyStyleIntoView overload tags the view with the field id as text, so
 * the view can be matched back to its field, and takes colours from Style.
 */
package com.zalsatix.model.dynamicauthentication;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.io.Serializable;

public class Field extends Style implements Serializable {

    /**
     * Values for role, compared by BaseFieldPage.getFieldByRole.
     */
    public static final String ROLE_LOGIN_PHONE_NUMBER = "login phone number";
    public static final String ROLE_LOGIN_IDENTIFIER = "login identifier";
    public static final String ROLE_LOGIN_PASSWORD = "login password";
    public static final String ROLE_DOB = "date of birth";
    public static final String ROLE_FIRSTNAME = "first name";
    public static final String ROLE_LASTNAME = "last name";
    public static final String ROLE_COUNTRY = "country";
    public static final String ROLE_NICKNAME = "nickname";
    public static final String ROLE_GENDER = "gender";

    /**
     * Values for type.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_PHONE_NUMBER = "phone number";
    public static final String TYPE_CUSTOM = "custom";
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_CHECK = "check";

    private int id;
    private String role;
    private String type;
    private String regex;
    private FieldValue[] values;

    private String tokenKey;
    private String userInput;
    private String defaultRegion;

    private boolean loginVerification;
    private boolean signupVerification;
    private boolean updateVerification;

    public String getDefaultRegion() {
        return defaultRegion;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getType() {
        return type;
    }

    public String getRegex(){
        return regex;
    }

    public Field.FieldValue[] getValues() {
        return values;
    }

    public String getRole() {
        return role;
    }

    @Override
    public void copyStyleIntoView(TextView textView) {
        textView.setTag( "" + id);
        textView.setText(getTitle());
        textView.setTextColor(getFontColor());
        textView.setHintTextColor(getHintFontColor());
        textView.setTypeface( Typeface.DEFAULT, Typeface.NORMAL );
        textView.setTextSize( 14 );
    }

    public void copyStyleIntoView(EditText editText) {
        editText.setHint(getTitle());
        editText.setHintTextColor(getHintFontColor());
        // From API 21 a tint list colours the background. Older devices get a colour filter on a
        // mutated background, so other views sharing that drawable keep their own colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(getHintFontColor()));
        } else {
            editText.getBackground().mutate().setColorFilter(getHintFontColor(), PorterDuff.Mode.SRC_ATOP);
        }
        editText.setTag( "" + id);
        editText.setTextColor(getFontColor());
        // The dimension is already in pixels, hence COMPLEX_UNIT_PX.
        editText.setTextSize(COMPLEX_UNIT_PX, editText.getResources()
                .getDimension(R.dimen.nickname_edittext_text_size));
    }

    public void copyStyleIntoView(CompoundPhoneNumberLayout compoundPhoneNumberLayout) {
        compoundPhoneNumberLayout.setHint(getTitle());
        // Uses the background colour, not the font colour, for both the hint and the base colour.
        compoundPhoneNumberLayout.setHintTextColor(getBackgroundColor());
        compoundPhoneNumberLayout.setTag("" + id);
        compoundPhoneNumberLayout.setTextColor(getFontColor());
        compoundPhoneNumberLayout.setBaseColor(getBackgroundColor());
    }

    public void copyStyleIntoView(Spinner spinner) {
        spinner.setTag("" + id);
        // newDrawable gives this spinner its own drawable, so the filter does not tint other views
        // that share the background. Without a constant state, the existing background is filtered
        // directly.
        Drawable.ConstantState state = spinner.getBackground().getConstantState();
        if (state != null) {
            Drawable drawable = state.newDrawable();
            drawable.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_ATOP); //Use ColorFilter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                spinner.setBackground(drawable);    //Set the new drawable as background;
            } else {
                spinner.setBackgroundDrawable(drawable);
            }
        } else {
            spinner.getBackground().setColorFilter(getFontColor(), PorterDuff.Mode.SRC_ATOP); //Use ColorFilter
        }
    }

    public int getId() {
        return id;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    /**
     * Stores the value in tokenKey, which getTokenKey reads back.
     */
    public void setToken(String token) {
        this.tokenKey = token;
    }

    public boolean getLoginVerification() {
        return loginVerification;
    }

    public boolean getSignupVerification() {
        return signupVerification;
    }

    public boolean getUpdateVerification() {
        return updateVerification;
    }

    /**
     * One id and display-text pair, as held in values.
     */
    public static class FieldValue implements Serializable {

        private int id;
        private String value;

        public int getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

    }
}
