/*
 * Sends a profile update and applies its result. tempUpdateProfile passes the form map and an
 * optional token map to the requester. On success, handlePostExecute compares the returned string
 * with the stored login id. If they are equal, it copies the nickname, first-name and last-name
 * values into the cached profile tree and saves it. Otherwise it stores the result as the login
 * id, marks the user logged in, reloads the tree and opens the splash activity. Both success paths
 * and the common-error hook end by notifying the context if it implements OnRequestFinished.
 */
package com.zalsatix.eventbrowser.profile;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ProfileAsyncTask {

    private static final String TAG = ProfileAsyncTask.class.getName();

    /**
     * Weak so that a pending request does not keep the activity alive; each callback that uses it
     * checks for null first.
     */
    private WeakReference<Context> context;

    private HashMap<String, Object> profileData;
    /**
     * Stays null when the three-argument constructor is used.
     */
    private HashMap<String, String> tokenTokenSecret;
    private Field[] fields;

    // Used for empty token
    ProfileAsyncTask(Context context, HashMap<String, Object> profileData, Field[] fields) {
        this.context = new WeakReference<>(context);
        this.profileData = profileData;
        this.fields = fields;
    }

    public ProfileAsyncTask(Context context, HashMap<String, Object> profileData, HashMap<String, String> tokenTokenSecret, Field[] fields) {
        this.profileData = profileData;
        this.tokenTokenSecret = tokenTokenSecret;
        this.fields = fields;
        this.context = new WeakReference<>(context);
    }

    public void tempUpdateProfile() {
        IliApplication.getInstance().getIliRequester().tempUpdateProfile(profileData, tokenTokenSecret, new NetworkResponseHandler<String>() {
            @Override
            public void onSuccess(String response) {
                handlePostExecute(response);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                if(context.get() != null) {
                    // Lets the screen re-enable its submit button and dismiss its dialog after any
                    // common error.
                    handleRequestFinished(context.get());
                }
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                Context c = context.get();
                if (c != null) {
                    Toast.makeText(c, error.getMessage(c), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError error) {
                super.onConnectionFailed(error);
                Context c = context.get();
                if (c != null) {
                    // Connection failures show a generic error string rather than a server
                    // message.
                    Toast.makeText(c, c.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {

            }
        });
    }

    private void handlePostExecute(String result) {
        Context c = context.get();
        if (c == null) {
            return;
        }

        // When the result equals the stored login id, the cached names are updated; any other
        // value is adopted as a new login id in the else branch.
        if (IliApplication.getInstance().getPreferencesManager().getLoginId().equals(result)) {
            String nickName = null, firstName = null, lastName = null;
            // Each role is matched by exact text and its value looked up by the field's id string.
            // For example, role "nickname" on id 12 with "12"→"Ann" gives "Ann". A role with no
            // matching field leaves its name null, and that null is still written into the
            // profile.
            for (Field field : fields) {
                if ("nickname".equals(field.getRole())) {
                    Object value = profileData.get("" + field.getId());
                    nickName = (value == null) ? null : value.toString();
                } else if ("first name".equals(field.getRole())) {
                    Object value = profileData.get("" + field.getId());
                    firstName = (value == null) ? null : value.toString();
                } else if ("last name".equals(field.getRole())) {
                    Object value = profileData.get("" + field.getId());
                    lastName = (value == null) ? null : value.toString();
                }
            }
            Tree tree = IliApplication.getInstance().getCacheTree();
            Profile profile = tree.getProfile();
            profile.setNickname(nickName);
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            tree.setProfile(profile);
            // Saved after setProfile so the new names persist in the cached tree.
            tree.saveTree();

            // Only a verification-activity context is finished here; other callers stay open.
            if (c instanceof IliVerificationActivity) {
                ((IliVerificationActivity) c).finish();
            }

            Toast.makeText(c, R.string.profileUpdateSuccessful, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(c, R.string.profileUpdateSuccessful, Toast.LENGTH_SHORT).show();
            // The new login state is written before the tree is reloaded and the splash activity
            // is started.
            IliApplication.getInstance().getPreferencesManager().setLoginId(result);
            IliApplication.getInstance().getPreferencesManager().setLoggedIn();
            IliApplication.getInstance().loadTree();
            c.startActivity(new Intent(c, IliApplication.getInstance().getDispatcher().getSplashActivityClass()));
        }

        // Reached from both branches, so the caller is always told the request finished after a
        // success.
        handleRequestFinished(c);
    }

    private void handleRequestFinished(Context c) {
        // ProfileActivity implements this, so it re-enables submit and dismisses its progress
        // dialog.
        if (c instanceof OnRequestFinished) {
            ((OnRequestFinished) c).onSignupLoginUpdateFinished();
        }
    }

}
