/*
 * Static helpers that share no state: date reformatting from a UTC timestamp to local display
 * text, color alpha scaling, URL-safe Base64, sentence spacing, string trimming, RelativeLayout
 * rule lookup, aspect-ratio sizing, screen width, font asset paths, and age-based deletion of a
 * folder tree. Each method takes its inputs as arguments and returns a result directly.
 */
package com.zalsatix.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IliHelperMethods {

    /**
     * Parses date1 as a UTC timestamp shaped like yyyy-MM-dd'T'HH:mm:ss and reformats it in the
     * device's default time zone. With onlyDate false and is24Hour false, the output pattern
     * becomes "dd MMM yyyy hh:mm a"; with is24Hour true it becomes "dd MMM yyyy HH:mm". On any
     * parse failure the stack trace is printed and null is returned.
     */
    public static String getCleanDateFormat(String date1, boolean is24Hour, boolean onlyDate) {
        String dateFormat = "dd MMM yyyy ";
        if (!onlyDate) {
            dateFormat += is24Hour ? "HH" : "hh";
            dateFormat += ":mm";
            dateFormat += is24Hour ? "" : " a";
        }
        // The input has no zone suffix, so the UTC zone must be set explicitly, or the text would
        // be read as local time.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        String cleanDate = null;

        try {
            date = utcFormat.parse(date1);
            SimpleDateFormat localFormat = new SimpleDateFormat(dateFormat);
            localFormat.setTimeZone(TimeZone.getDefault());
            cleanDate = localFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cleanDate;
    }

    /**
     * adjust a color's alpha channel
     *
     * @param color  the given color to adjust
     * @param factor the factor to multiply with the alpha channel
     * @return adjusted color
     */
    public static int adjustAlphaInColor(int color, float factor) {
        // Only alpha is scaled and rounded; red, green and blue pass through unchanged. For
        // example, alpha 200 with factor 0.5 becomes 100.
        int alphacolor = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        alphacolor = Math.round(alphacolor * factor);

        return Color.argb(alphacolor, red, green, blue);
    }

    public static String base64Encoding(String string) {
        // getBytes uses the platform default charset. URL_SAFE writes '-' and '_' instead of '+'
        // and '/', and NO_PADDING and NO_WRAP drop the trailing '=' and the line breaks.
        byte[] buffer = string.getBytes();
        return new String(Base64.encode(buffer, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    public static String base64Decode(String string) {
        // Input that is not valid Base64 makes decode throw; the original string is then returned
        // unchanged.
        try {
            return new String(Base64.decode(string, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) {
            return string;
        }
    }

    public static String cleanSentence(String notCleanSentence) {
        // Every non-word character, underscore, '|', '^' or whitespace gets a space on each side,
        // then runs of spaces collapse and the ends are trimmed, so "hi,there" becomes "hi ,
        // there".
        return notCleanSentence
                .replaceAll("([\\W_|^\\s])", " $1 ")
                .replaceAll(" +", " ")
                .trim();
    }

    public static void goToThisAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    public static String removeLastSlash(String s) {
        // Only one trailing slash is removed: "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * @param alignVer String representing the vertical alignment type e.g. "center", "top" or "bottom"
     * @param alignHor String representing the horizontal alignment type e.g. "center", "leading" or "trailing"
     * @return an int[]; index 0 is the vertical alignment, and index 1 is the horizontal alignment
     */
    public static int[] getAlignmentRulesFromString(String alignVer, String alignHor) {
        int[] rules = new int[2];

        if (alignVer != null) {
            switch (alignVer) {
                case "center":
                    rules[0] = RelativeLayout.CENTER_VERTICAL;
                    break;
                case "top":
                    rules[0] = RelativeLayout.ALIGN_PARENT_TOP;
                    break;
                case "bottom":
                    rules[0] = RelativeLayout.ALIGN_PARENT_BOTTOM;
                    break;
                default:
                    // Unknown or null values center vertically.
                    rules[0] = RelativeLayout.CENTER_VERTICAL;
                    break;
            }
        } else {
            rules[0] = RelativeLayout.CENTER_VERTICAL;
        }

        if (alignHor != null) {
            switch (alignHor) {
                case "center":
                    rules[1] = RelativeLayout.CENTER_HORIZONTAL;
                    break;
                case "leading":
                    // "leading" maps to the parent's left edge and "trailing" to the right, as in
                    // a left-to-right layout.
                    rules[1] = RelativeLayout.ALIGN_PARENT_LEFT;
                    break;
                case "trailing":
                    rules[1] = RelativeLayout.ALIGN_PARENT_RIGHT;
                    break;
                default:
                    // Unknown or null values center horizontally.
                    rules[1] = RelativeLayout.CENTER_HORIZONTAL;
                    break;
            }
        } else {
            rules[1] = RelativeLayout.CENTER_HORIZONTAL;
        }

        return rules;
    }

    public static int[] getStretchedMeasuredDimensions(int reqSizeWidth, int actualWidth, int actualHeight) {
        // Keeps the aspect ratio at the requested width, with integer division truncating. For
        // example, 300 with 600x400 gives {300, 200}. An actualWidth of zero throws
        // ArithmeticException.
        return new int[]{reqSizeWidth, (reqSizeWidth * actualHeight) / actualWidth};
    }

    public static float getScreenWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The pixel count is an int widened to float.
        return dm.widthPixels;
    }

    public static String getFontName(boolean bold) {
        return !bold ? "fonts/SanFrancisco-Regular.otf" : "fonts/SanFrancisco-Bold.otf";
    }

    /**
     * Deletes files and folders under path whose last-modified time is older than
     * validationPeriodHours, or every entry when deleteAll is true. If path is not a directory,
     * nothing is deleted and true is returned.
     */
    public static boolean clearFolderRecursively(String path, int validationPeriodHours, boolean deleteAll) {
        File folder = new File(path);
        // HOUR_IN_MILLIS is a long, which keeps the product from overflowing int.
        long timeAllowedMillis = new Date().getTime() - (validationPeriodHours * DateUtils.HOUR_IN_MILLIS);
        if (folder.isDirectory()) {
            try {
                for (File child : folder.listFiles()) {
                    // Subfolders are cleared first, because File.delete only removes a directory
                    // once it is empty. The first subfolder that fails stops the whole walk with
                    // false.
                    if (child.isDirectory()) {
                        Log.d("directory name", "clearFolderRecursively: " + child.getName());
                        if (!clearFolderRecursively(child.getAbsolutePath(), validationPeriodHours, deleteAll))
                            return false;
                    }
                    // Delete entries older than the validation period, or everything when deleteAll is set
                    if (child.lastModified() < timeAllowedMillis || deleteAll)
                        child.delete();
                }
            } catch (Exception e) {
                // Any exception during listing or deletion ends the walk and reports failure.
                Log.e("Folder Deletion", String.format("Failed to delete the directory, error %s", e.getMessage()));
                return false;
            }
        }
        Log.d("onSuccess", "OnSuccess called");

        return true;

    }

}
