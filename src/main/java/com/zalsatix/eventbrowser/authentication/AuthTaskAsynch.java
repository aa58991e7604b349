/*
 * Starts a sign-up, login, PIN or social-media authentication request on the app's requester and
 * handles the reply. authTask reads the authentication type from its first argument, stores it in
 * a field, and uses it to choose both the request and the meaning of the remaining arguments.
 * handleResult later reads that same field, so a second authTask call on one instance before the
 * reply arrives changes how the first reply is treated. Each request's callbacks route success to
 * handleResult and common errors to handleRequestFinished. The calling context is held weakly, and
 * each UI step checks that it is still alive.
 */
package com.zalsatix.eventbrowser.authentication;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.model.AuthRequest;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;

public class AuthTaskAsynch {

    private static final String TAG = AuthTaskAsynch.class.getName();
    /**
     * Set by authTask and read by handleResult when the reply arrives.
     */
    private AuthenticationType type;
    /**
     * A weak reference lets a finished activity be collected while a request is pending; every use
     * checks get() for null.
     */
    private WeakReference<Context> context;

    //建立 authentication Task
    public AuthTaskAsynch(Context context) {
        this.context = new WeakReference<>(context);
    }

    public void authTask(Object... args) {
        // args[0] must be an AuthenticationType; a type that matches no branch below sends no
        // request.
        type = (AuthenticationType) args[0];
//做很多種方法 guest 單純使用  使用者帳號 密碼  有無其他參數 使用者按 FB Goolge twitter 登入
        if (type == AuthenticationType.guest) {
            // Guest sign-up sends an empty positional map and no named parameters.
            tempSignUp(new HashMap<String, Object>(), null);

        } else if (type == AuthenticationType.signUp) {
            // args[1] is the positional map; a third argument, when present, is the named string
            // map.
            if (args.length > 2) {
                tempSignUp((HashMap<String, Object>) args[1],
                        (HashMap<String, String>) args[2]);
            } else {
                tempSignUp((HashMap<String, Object>) args[1], null);
            }
        } else if (type == AuthenticationType.pinApp) {
            // args[1] is the request path and args[2] the PIN.
            sendPinAuth((String) args[1], (String) args[2]);

        } else if (type == AuthenticationType.customLogin) {
            if (args.length > 2) {
                tempLogin((HashMap<String, Object>) args[1],
                        (HashMap<String, String>) args[2]);
            } else {
                tempLogin((HashMap<String, Object>) args[1], null);
            }

        } else if (type == AuthenticationType.socialMediaSignUpFacebook) {
            tempSignupWithSocialMedia((SocialAuthParams) args[1]);

        } else if (type == AuthenticationType.socialMediaSignUpTwitter) {
            // For Twitter, args[1] is the connected SocialAuthAdapter; its profile is read here
            // and turned into SocialAuthParams.
            SocialAuthAdapter socialAuthAdapter = (SocialAuthAdapter) args[1];
            Profile profileMap = socialAuthAdapter.getUserProfile();
            String authSource = profileMap.getProviderId();
            String firstName = profileMap.getFirstName();
            String lastName = profileMap.getLastName();
            String socialMediaId = profileMap.getValidatedId();
            String email = profileMap.getEmail();
            profileMap.getProfileImageURL();
            String gender = profileMap.getGender();
            //check whether twitter gave firstName and lastName
            if (profileMap.getFirstName() == null) {
                // Without a first name, the full name is split on spaces into first word and last
                // word, so "Ana Maria Lopez" gives "Ana" and "Lopez", and a single word fills
                // both.
                String temp = profileMap.getFullName();
                String[] split = temp.split(" ");
                firstName = split[0];
                lastName = split[split.length - 1];
            }
            Log.e("PROFILE", profileMap.toString());
            // The provider id is lowercased, and the sixth argument is passed as null.
            tempSignupWithSocialMedia(new SocialAuthParams(socialMediaId, authSource.toLowerCase(), email, firstName, lastName, null, gender));

        } else if (type == AuthenticationType.socialMediaSignUpGooglePlus) {
            tempSignupWithSocialMedia((SocialAuthParams) args[1]);
        }
    }

    private void tempSignUp(HashMap<String, Object> positional, HashMap<String, String> named) {
        // Success goes to handleResult, common errors to handleRequestFinished, and server errors
        // also raise a toast while the context is alive.
        IliApplication.getInstance().getIliRequester().tempSignUp(positional, named, new NetworkResponseHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handleResult(result);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // The base handling runs first; the toast comes on top of it and is skipped once
                // the context is gone.
                super.onServerFailed(error);
                if (contextExists()) {
                    Toast.makeText(context.get(), error.getMessage(context.get()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // Error paths still reach onSignupLoginUpdateFinished on the caller.
                handleRequestFinished();
            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }
        });
    }

    private void sendPinAuth(String path, String pin) {
        // Unlike sign-up and login, there is no onServerFailed override here, so server errors get
        // only the base handler's behaviour.
        IliApplication.getInstance().getIliRequester().sendPinAuth(path, pin, new NetworkResponseHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handleResult(result);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleRequestFinished();
            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }
        });
    }

    private boolean contextExists() {
        return context.get() != null;
    }

    private void tempLogin(HashMap<String, Object> positional, HashMap<String, String> named) {
        IliApplication.getInstance().getIliRequester().tempLogin(positional, named, new NetworkResponseHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handleResult(result);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                if (contextExists()) {
                    Toast.makeText(context.get(), error.getMessage(context.get()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleRequestFinished();
            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }
        });
    }


    private void sendSocialMediaAuth(AuthRequest authRequest) {
        // No request is sent once the context has been collected.
        if (context.get() != null) {
            IliApplication.getInstance().getIliRequester().sendSocialMediaAuth(authRequest, new NetworkResponseHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handleResult(result);
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    handleRequestFinished();
                }

                @Override
                public void onRequestAddedToQueue(int id) {

                }
            });
        }
    }

    private void tempSignupWithSocialMedia(SocialAuthParams socialAuthParams) {
        // Shared by the Facebook, Twitter and Google Plus branches.
        IliApplication.getInstance().getIliRequester().tempSignupWithSocialMedia(socialAuthParams, new NetworkResponseHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handleResult(result);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                if (contextExists()) {
                    Toast.makeText(context.get(), error.getMessage(context.get()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleRequestFinished();
            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }
        });
    }


    private void handleResult(String loginId) {
        Context ctx = context.get();
        IliApplication iliApplication = IliApplication.getInstance();
        // Skipping is enabled on an AuthenticationActivity even when loginId is null.
        if (ctx != null && ctx instanceof AuthenticationActivity) {
            ((AuthenticationActivity) ctx).setSkipAuthenticationEnable(true); // allow skipping authentication
        }
        if (loginId != null) { // successfully logged in
            if (type == AuthenticationType.pinApp) {
                // A PIN login clears the whole cached tree before the new login id is stored.
                iliApplication.deleteCacheTree(); //removes all old cached data
            }
            iliApplication.getPreferencesManager().setLoginId(loginId);
            // A guest keeps its login id but is not marked as logged in.
            if (type != AuthenticationType.guest) { // if not logged in as guest
                iliApplication.getPreferencesManager().setLoggedIn();
            }
            if (type == AuthenticationType.socialMediaSignUpTwitter
                    || type == AuthenticationType.socialMediaSignUpGooglePlus
                    || type == AuthenticationType.socialMediaSignUpFacebook)
                IliApplication.getInstance().getPreferencesManager().setSocialMediaLogin(true);

            // no further actions will be taken if context null
            if (ctx == null) return;

            // Reached only with a live context; when it is gone, the preferences above stay saved
            // but handleRequestFinished is never called.
            IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLoginOrRegistration(ctx, type);

            if (!(ctx instanceof SplashActivity)) {
                Intent restartKillIntent = new Intent(ctx, iliApplication.getDispatcher().getSplashActivityClass());
                // Outside the splash screen, the splash activity is started with NEW_TASK,
                // CLEAR_TOP and CLEAR_TASK, replacing the whole back stack.
                restartKillIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ctx.startActivity(restartKillIntent);
            } else {
                // When already on the splash screen, the tree is loaded and the token checked in
                // place instead of restarting the activity.
                SplashActivity splashActivity = (SplashActivity) ctx;
                iliApplication.loadTree(splashActivity, true); // a new session always needs its tree
                new SplashActivity.CheckToken(new WeakReference<>(splashActivity)).checkToken();
            }
        }
        // Reached for a null loginId too, so the caller learns the request finished either way.
        handleRequestFinished();
    }

    private void handleRequestFinished() {
        if (context != null && context.get() != null) {
            Context ctx = context.get();
            // Only contexts that implement OnRequestFinished are notified; others get no callback.
            if (ctx instanceof OnRequestFinished) {
                ((OnRequestFinished) ctx).onSignupLoginUpdateFinished();
            }
        }
    }
}
