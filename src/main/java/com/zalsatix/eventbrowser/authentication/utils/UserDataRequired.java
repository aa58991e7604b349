/*
 * Guards user actions behind being logged in and, on top of that, having a nickname. Each check
 * returns true when the action may go ahead. Otherwise it shows a dialog and returns false at
 * once, without waiting for the user. The dialog's positive button opens the authentication or
 * profile activity supplied by the application's dispatcher and, when asked to and the context is
 * an Activity, finishes that activity. The class keeps no state.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.IliAlertDialogUtils;

public class UserDataRequired {

    public UserDataRequired() {

    }

    /**
     * Runs the login check first, so a logged-out user sees only the login dialog and never the
     * nickname one. A nickname made only of whitespace counts as missing.
     */
    public boolean nicknameRequired(final Context context, final boolean removeMeFromBackstack) {
        boolean loggedIn = loginRequired(context, removeMeFromBackstack);
        if (!loggedIn) {
            return false;
        } else {
            String nickname = IliApplication.getInstance().getCacheTree().getProfile().getNickname();
            if (nickname != null && !nickname.trim().isEmpty()) {
                return true;
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context == null) {
                            return;
                        }
                        Class profileActivityClass = IliApplication.getInstance().getDispatcher().getProfileActivityClass();
                        Intent intent = new Intent(context, profileActivityClass);
                        context.startActivity(intent);
                        // Finishing after starting the next screen removes the caller from the
                        // back stack, so going back from the profile screen skips it.
                        if (removeMeFromBackstack && context instanceof Activity) {
                            ((Activity)context).finish();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppSpecializedDialogs)
                        .setTitle(R.string.actionRequired)
                        .setMessage(R.string.needNickname);
                IliAlertDialogUtils.setPositiveButton(builder, listener);
                builder.show();
                // Returns while the dialog is still open; callers must treat false as a refusal,
                // not as a pending answer.
                return false;
            }
        }
    }


    /**
     * Refuses only when the user is logged out and the app has authentication; an app without
     * authentication always gets true, whatever the login flag says.
     */
    public boolean loginRequired(final Context context, final boolean removeMeFromBackstack) {
        boolean appHasAuthentication = IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication();
        if (!IliApplication.getInstance().getPreferencesManager().getLoggedIn() && appHasAuthentication) {
            // If not logged in: refuse action.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (context == null) {
                        return;
                    }
                    Class authenticationActivityClass = IliApplication.getInstance().getDispatcher().getAuthenticationActivityClass();
                    Intent intent = new Intent(context, authenticationActivityClass);
                    context.startActivity(intent);
                    if (removeMeFromBackstack && context instanceof Activity) {
                        ((Activity)context).finish();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppSpecializedDialogs)
                    .setTitle(R.string.actionRequired)
                    .setMessage(R.string.needLogin);
            IliAlertDialogUtils.setPositiveButton(builder, listener);
            builder.show();
            return false;
        } else {
            return true;
        }
    }
}
