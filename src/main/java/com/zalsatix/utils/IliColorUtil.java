package com.zalsatix.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

public class IliColorUtil {

    public static String getHexfromBootstrap(String color) {
        String ret = color.trim();
        // A blank input gives fully transparent white rather than an error.
        if (ret.isEmpty()) return "#00ffffff";

        // Hex strings are returned unchanged and unvalidated.
        if (ret.startsWith("#")) {
            return ret;
        }

        if (ret.contains("rgba")) {
            int startIndex = ret.indexOf("(") + 1;
            int endIndex = ret.indexOf(")");

            String rgbaString = ret.substring(startIndex, endIndex);
            String[] params = rgbaString.split(",");
            String alpha = params[params.length - 1];
            // The alpha is a 0-1 fraction scaled to 0-255 and truncated, e.g. 0.5 gives 127, which
            // is "7f".
            String alphaHex = Integer.toHexString((int) (Float.parseFloat(alpha.trim()) * (255f)));
            alphaHex = alphaHex.length() == 1 ? "0" + alphaHex : alphaHex;
            // Alpha comes first, which gives Android's #AARRGGBB order, e.g. "rgba(255, 0, 0,
            // 0.5)" gives "#7fff0000".
            String intHex = "#" + alphaHex;
            for (int i = 0; i < params.length - 1; i++) {
                String s = params[i].trim();
                // Each channel must be an integer; a fractional or percentage value makes parseInt
                // throw NumberFormatException.
                String k = Integer.toHexString(Integer.parseInt(s));
                intHex += k.length() == 1 ? "0" + k : k;
            }
            ret = intHex;
        } else if ("red".equals(ret.trim())) {
            ret = "#ff0000";
        } else if ("black".equals(ret.trim())) {
            ret = "#000000";
        } else {
            throw new IllegalArgumentException("IliColorUtil: The sent color is not of valid format - Color: " + ret);
        }

        return ret;
    }

    /**
     * Calculates the luminance of the given bitmap. To increase the performance a scalar is used, the higher the
     * performance, the lesser the accuracy. Both go up and down together.
     *
     * @param bmp    - The bitmap
     * @param scalar - The step between sampled pixels
     * @return A double between 0 - 255. The higher the value, the higher the luminance
     */
    public static double getBmpLuminance(Bitmap bmp, int scalar) {
        int pixelCount = bmp.getHeight() * bmp.getWidth();
        int rSum = 0;
        int gSum = 0;
        int bSum = 0;
        int sampledCount = 0;

        int[] bitmapPixels = new int[pixelCount];
        bmp.getPixels(bitmapPixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        // A scalar of 1 samples every pixel; larger values skip pixels. The scalar must be
        // positive, or the loop never advances.
        for (int i = 0; i < bitmapPixels.length; i += scalar) {
            rSum += Color.red(bitmapPixels[i]);
            gSum += Color.green(bitmapPixels[i]);
            bSum += Color.blue(bitmapPixels[i]);
            sampledCount++;
        }

        // The averages use integer division, so each channel average is truncated before the
        // luminance is computed.
        return getLuminance(rSum / sampledCount, gSum / sampledCount, bSum / sampledCount);
    }

    /**
     * Receives as parameters a color and a luminance.
     * If the difference between luminance and the color's luminance is less than half luminance's max value returns
     * oppositeColor, else returns the oldColor.
     *
     * @param oldColor  - The old color
     * @param luminance - A predetermined luminance
     * @return Either the oldColor or the oppositeColor according to the luminance values.
     */
    public static int getAppropriateTextColor(int oldColor, double luminance) {
        // 128 is half of the 0-255 luminance range; closer than that counts as too little
        // contrast.
        if (Math.abs(getLuminance(oldColor) - luminance) < 128.0) {
            // Soft white text on dark background or soft_black text on bright background
            return luminance > 128.0 ?
                    ContextCompat.getColor(IliApplication.getInstance(), R.color.soft_black) :
                    ContextCompat.getColor(IliApplication.getInstance(), R.color.soft_white);
        } else {
            return oldColor;
        }
    }

    public static double getLuminance(int red, int green, int blue) {
        // This is a perceived-brightness formula: weighted squares under a square root. White
        // gives sqrt(255²) = 255, and black gives 0.
        return Math.sqrt(0.299 * Math.pow(red, 2) + 0.587 * Math.pow(green, 2) + 0.114 * Math.pow(blue, 2));
    }

    public static double getLuminance(int rgbaColor) {
        return Math.sqrt(0.299 * Math.pow(Color.red(rgbaColor), 2) + 0.587 * Math.pow(Color.green(rgbaColor), 2) + 0.114 * Math.pow(Color.blue(rgbaColor), 2));
    }

    public void filterSidebarIcons(PageActivity activity, ImageView ivSideBar) {

        ivSideBar.setColorFilter(activity.getActionbarBackgroundColor());
    }

    public static int getIntFromRGBA(int red, int green, int blue, int alpha) {
        // Each channel is masked to 8 bits after shifting, so values above 255 spill into no other
        // channel, though their low bits still wrap.
        return (alpha << 24 & 0xff000000) |
                (red << 16 & 0x00ff0000) |
                (green << 8 & 0x0000ff00) |
                (blue & 0x000000ff);
    }
}
