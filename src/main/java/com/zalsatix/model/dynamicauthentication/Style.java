/*
 * Holds a title and two colour strings, and applies them to a TextView as a filled, rounded
 * button.
 */
package com.zalsatix.model.dynamicauthentication;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.IliColorUtil;

import java.io.Serializable;

public class Style implements Serializable {

    private String title;

    private String fontColor;
    private String backgroundColor;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBackgroundColor() {
        // Converts the stored text through IliColorUtil and then Color.parseColor, which throws
        // IllegalArgumentException for text it cannot parse.
        return Color.parseColor(IliColorUtil.getHexfromBootstrap(backgroundColor));
    }

    public int getFontColor() {
        return Color.parseColor(IliColorUtil.getHexfromBootstrap(fontColor));
    }

    public int getHintFontColor() {
        // Keeps the font colour's RGB and sets alpha to 0x59, about 35% opaque. For example,
        // 0xFF336699 becomes 0x59336699.
        return (0x59 << 24) | (getFontColor() & 0x00FFFFFF);
    }

    public void copyStyleIntoView(TextView authButton) {
        authButton.setText(title);
        authButton.setTextColor(getFontColor());
        authButton.setTextSize(COMPLEX_UNIT_PX, authButton.getResources()
                .getDimension(R.dimen.login_button_text_size));
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            authButton.setBackgroundDrawable(createRoundedBorder(getBackgroundColor()));
        } else {
            authButton.setBackground(createRoundedBorder(getBackgroundColor()));
        }
    }

    public Drawable createRoundedBorder(int color) {
        // Both gradient colours are the same, so the shape is a solid fill. Its corners use 8 dp
        // converted to pixels.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {color, color});
        shape.setCornerRadius(IliActivity.dpToPixels(8));

        return shape;
    }


    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
