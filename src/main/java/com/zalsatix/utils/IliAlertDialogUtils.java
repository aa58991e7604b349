package com.zalsatix.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalsatix.eventbrowser.R;

/**
 * Gives every confirm dialog of the app the same positive button text.
 */
public class IliAlertDialogUtils {

    public static void setPositiveButton(AlertDialog.Builder builder, DialogInterface.OnClickListener listener) {
        // Only the button text is fixed; the listener may be null, and then the button just closes
        // the dialog.
        builder.setPositiveButton(R.string.ok, listener);
    }
}
