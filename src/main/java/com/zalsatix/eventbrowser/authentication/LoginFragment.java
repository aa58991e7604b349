/*
 * Builds a login screen from a LoginPage passed in the arguments, with Facebook, Twitter and
 * Google buttons, server-described form fields, an optional forgot-password link and a submit
 * button, plus an "or" separator shown only when more than one kind of login is offered.
 * Submitting collects the field values into a map and hands it to ValidationAsync; if the token
 * comes back empty, onEmptyToken starts a customLogin AuthTaskAsynch. Social logins also end in
 * AuthTaskAsynch: Twitter through the SocialAuthAdapter's ResponseListener, and Google through
 * handleSignInResult, which the hosting activity must call because the sign-in intent is started
 * on the activity. Each social button disables itself on click and is re-enabled by onResume or by
 * its listener, while the submit button is re-enabled only by onSignupLoginUpdateFinished.
 */
package com.zalsatix.eventbrowser.authentication;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.LoginPage;
import com.zalsatix.model.jsonobjects.SocialAuthParams;

import java.util.Arrays;
import java.util.HashMap;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class LoginFragment extends IliFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnRequestFinished,
        ValidationAsync.EmptyTokenListener {
    /**
     * Argument keys: LOGIN_KEY holds the serialized LoginPage and PRE_APPROVED a boolean that
     * defaults to false when absent.
     */
    public static final String LOGIN_KEY = "login";
    public static final String PRE_APPROVED = "PRE_APPROVED_BUNDLE";
    /**
     * Request code for the Google sign-in intent; it is started on the activity, so the activity's
     * onActivityResult receives it under this code.
     */
    public static final int GP_SIGN_IN = 0;
    /**
     * Request code passed when starting a Google connection-error resolution in
     * onConnectionFailed.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 1;
    private static final String FORM_DATA_KEY = "form_data";
    private static final String TAG = "LoginFragment";
    private LoginPage loginPage;
    private boolean preApproved;
    private ImageView googlePlus, fb, twitter;
    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions mGoogleSignInOptions;
    private TextView forgotPassword;
    private LinearLayout socialLogin;
    private SocialAuthAdapter socialAuthAdapter;
    private LinearLayout login_separationLayout;
    private View separationView_left, separationView_right;
    private TextView textView_orSeparation;
    private Button login_button;
    /**
     * Counts kinds of login offered: one for any social button, however many are shown, and one
     * for a non-empty field list. The separator appears only when the count is above one.
     */
    private int numberOfLoginsAvailable = 0;
    private AuthTaskAsynch authTaskAsynch;
    /**
     * Stays null, which means gray, until hasEmailLoginIdentifier finds an email login-identifier
     * field and copies its hint font colour. The value is never reset, so it carries over to later
     * views of the same instance.
     */
    private Integer separationLayoutColor = null;

    /**
     * Reads the page as soon as the arguments are set, so loginPage is filled before onCreate.
     * args must not be null, because it is read directly.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        loginPage = (LoginPage) args.getSerializable(LoginFragment.LOGIN_KEY);
        preApproved = args.getBoolean(LoginFragment.PRE_APPROVED, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        //if the fragment is being stopped (including when the Splash Activity is launched) the disappearing animation for the facebook dialog finishes up
        //after resumes, and re-enables the button, this will make sure the button works if it is clicked again.
        if (googlePlus != null) {
            // The Twitter button is not reset here; ResponseListener re-enables it on back, cancel
            // or error.
            googlePlus.setEnabled(true);
        }
        if (fb != null) {
            fb.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state, when present, replaces the values taken from the arguments. onCreateView
        // reads the arguments again, though.
        if (savedInstanceState != null) {
            loginPage = (LoginPage) savedInstanceState.getSerializable(LoginFragment.LOGIN_KEY);
            preApproved = savedInstanceState.getBoolean(LoginFragment.PRE_APPROVED, false);
        }

        // Email and profile are requested so that handleSignInResult can read the account's email
        // and names.
        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // The client is built with this fragment for both connection callbacks, so onConnected,
        // onConnectionSuspended and onConnectionFailed here receive its events.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // One AuthTaskAsynch is shared by the Twitter and Google logins, while custom login
        // creates a fresh one in onEmptyToken.
        authTaskAsynch = new AuthTaskAsynch(getContext());

        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup content,
                             Bundle savedInstanceState) {
        View v;
        // Each view is inflated and set up anew, even when the container still holds the layout
        // of another instance; the count of login methods starts again with it.
        v = inflater.inflate(R.layout.login_fragment, content, false);
        // loginPage must be non-null from here on, because initUISocialMedia and the checks below
        // call it without guarding against null.
        loginPage = (LoginPage) getArguments().getSerializable(LOGIN_KEY);
        preApproved = getArguments().getBoolean(PRE_APPROVED, false);
        numberOfLoginsAvailable = 0;
        // Social setup runs first and may add one to the count before the fields add theirs.
        initUISocialMedia(v);
        loginPage = (LoginPage) getArguments().getSerializable(LOGIN_KEY);
        preApproved = getArguments().getBoolean(PRE_APPROVED, false);

        //login separators should hide/unhide based on the login availability
        if (loginPage.getForgetPassword() != null && hasEmailLoginIdentifier())
            initUIForgetPassword(v);

        // Because of the && above, hasEmailLoginIdentifier runs only when the page has a
        // forget-password entry. Only then can it set the separator colour.
        if (loginPage.getFields() != null && loginPage.getFields().length != 0) {
            numberOfLoginsAvailable++;
            initUICustomFields(v);
        }

        // The button is always looked up so that it can be hidden. It is styled and wired only
        // when the page has a submit entry.
        login_button = (Button) v.findViewById(R.id.login_button);
        if (loginPage.getSubmit() != null) {
            initUILoginBTN();
        } else {
            login_button.setVisibility(View.GONE);
        }

        textView_orSeparation = (TextView) v.findViewById(R.id.textView_orSeparation);
        login_separationLayout = (LinearLayout) v.findViewById(R.id.login_separationLayout);

        separationView_left = (View) v.findViewById(R.id.separationView_left);
        separationView_right = (View) v.findViewById(R.id.separationView_right);

        // For example, Twitter plus email fields gives a count of 2, so the separator shows in the
        // email field's hint colour, or gray if none was found. Fields alone give 1, so it is
        // hidden.
        if (numberOfLoginsAvailable > 1) {
            login_separationLayout.setVisibility(View.VISIBLE);
            if (separationLayoutColor != null) {
                textView_orSeparation.setTextColor(separationLayoutColor);
                separationView_right.setBackgroundColor(separationLayoutColor);
                separationView_left.setBackgroundColor(separationLayoutColor);
            } else {
                textView_orSeparation.setTextColor(Color.GRAY);
                separationView_right.setBackgroundColor(Color.GRAY);
                separationView_left.setBackgroundColor(Color.GRAY);
            }
        } else {
            login_separationLayout.setVisibility(View.GONE);
        }

        // A new adapter is made with each view. The Twitter click handler reads this field at
        // click time, so it always uses the current adapter.
        socialAuthAdapter = new SocialAuthAdapter(new ResponseListener());
        socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
        super.onCreateViewEnd(inflater, v, savedInstanceState);
        return v;
    }

    /**
     * Returns true at the first field whose role is "login identifier" and whose type is "email",
     * and as a side effect takes that field's hint font colour for the separator. A page without
     * fields has none.
     */
    public boolean hasEmailLoginIdentifier() {
        if (loginPage.getFields() == null) {
            return false;
        }
        for (Field field : loginPage.getFields()) {
            // Each field must have a non-null role and type, because equals is called on them. The
            // match is exact and case-sensitive.
            if (field.getRole().equals("login identifier") &&
                    field.getType().equals("email")) {
                separationLayoutColor = field.getHintFontColor();
                return true;
            }
        }
        return false;
    }


    private void initUISocialMedia(View view) {
        socialLogin = (LinearLayout) view.findViewById(R.id.social_login_layout);
        fb = (ImageView) view.findViewById(R.id.login_facebook);
        twitter = (ImageView) view.findViewById(R.id.twitter);
        googlePlus = (ImageView) view.findViewById(R.id.google_plus);

        // Each icon the page doesn't offer is hidden, but click listeners are still attached to
        // all three below.
        if (loginPage == null || !loginPage.hasFacebook()) {
            fb.setVisibility(View.GONE);
        }
        if (loginPage == null || !loginPage.hasTwitter()) {
            twitter.setVisibility(View.GONE);
        }
        if (loginPage == null || !loginPage.hasGooglePlus()) {
            googlePlus.setVisibility(View.GONE);
        }
        // For example, a page offering only Twitter keeps the row visible and adds one to the
        // count.
        if (!loginPage.hasFacebook() && !loginPage.hasTwitter() && !loginPage.hasGooglePlus()) {
            socialLogin.setVisibility(View.GONE);
        } else {
            numberOfLoginsAvailable++;
        }
        initializeSocialMediaListeners();
    }

    /**
     * Each inflated view is inserted at index i, so the fields come in page order and ahead of any
     * views the layout already holds.
     */
    private void initUICustomFields(View view) {
        FieldInflater inflater = new FieldInflater(getContext(), getFragmentManager(), false, false);
        LinearLayout form = (LinearLayout) view.findViewById(R.id.loginPageFieldsLayout);
        View[] fields = inflater.inflateAll(loginPage.getFields(), form);
        for (int i = 0; i < fields.length; i++) {
            form.addView(fields[i], i);
        }
    }

    private void initUILoginBTN() {
        // The button takes its look from the page's submit entry.
        loginPage.getSubmit().copyStyleIntoView(login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    private void initUIForgetPassword(View view) {
        forgotPassword = (TextView) view.findViewById(R.id.forgot_password_login);
        loginPage.getForgetPassword().copyStyleIntoView(forgotPassword);
        forgotPassword.setVisibility(View.VISIBLE);
        String text = forgotPassword.getText().toString();
        forgotPassword.setText(text);
        // A tap opens ForgotPasswordDialogFragment through the activity's platform
        // FragmentManager.
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                ForgotPasswordDialogFragment forgotPasswordDialog = new ForgotPasswordDialogFragment();
                forgotPasswordDialog.show(fm, "forgotpassword");
            }
        });
    }


    /**
     * Needs a non-null field list, since it is iterated directly. Field ids are turned into
     * strings for the map keys that createSendMap uses to match the views in the fields layout to
     * their Field.
     */
    private void onSubmit() {
        HashMap<String, Field> fieldHashMap = new HashMap<>();
        for (Field field : loginPage.getFields()) {
            fieldHashMap.put(field.getId() + "", field);
        }

        HashMap<String, Object> map = UserFormSubmitHelper.createSendMap(((LinearLayout) getView().findViewById(R.id.loginPageFieldsLayout)),
                getContext(), fieldHashMap);
        // A null map means the form was refused, with a toast; nothing is sent.
        if (map == null) {
            return;
        }

        // The button is disabled before validation starts. It comes back only through
        // onSignupLoginUpdateFinished, which prevents a second submit while a request is in
        // flight.
        login_button.setEnabled(false);

        // This fragment is passed for both trailing callback parameters, as it implements both
        // OnRequestFinished and EmptyTokenListener.
        new ValidationAsync(loginPage.getFields(), map,
                ValidationType.LOGIN, getContext(), this, this)
                .requestVerification();
    }


    public void initializeSocialMediaListeners() {
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the public_profile and email permissions. The button stays disabled
                // until onResume re-enables it.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
                v.setEnabled(false);
            }
        });

        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login for twitter; disabled first, as the adapter may answer (an error) at once
                v.setEnabled(false);
                socialAuthAdapter.authorize(getContext(), SocialAuthAdapter.Provider.TWITTER);
            }
        });

        googlePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is started from the activity with GP_SIGN_IN, so the activity gets
                // the result and must forward it to handleSignInResult.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                getActivity().startActivityForResult(signInIntent, GP_SIGN_IN);
                v.setEnabled(false);
            }
        });
    }

    /**
     * Handles the google plus sign in result
     */
    public void handleSignInResult(GoogleSignInResult result, final Context context) {
        // A successful result with a null account does nothing. A failure is only logged, and the
        // Google button stays disabled until onResume.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                String firstName = acct.getGivenName();
                String lastName = acct.getFamilyName();
                String userId = acct.getId();
                String email = acct.getEmail();
                // The provider string is "googleplus" after lowercasing, and the last two
                // parameters are passed as null.
                resultFromGoogleAuthRequester(new SocialAuthParams(
                                userId,
                                "googlePlus".toLowerCase(),
                                email,
                                firstName,
                                lastName,
                                null,
                                null
                        ),
                        context);
            }
        } else {
            Log.e("GOOGLE SIGNIN", "Sign in unsuccessful - " + result.getStatus());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("Google Login", "Successfully connected to google");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Google Login", "onConnectionSuspended has been called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("Google Login", "onConnectionFailed has been called");
        Toast.makeText(getContext(), "Connection Problem with Google", Toast.LENGTH_LONG).show();

        Log.e("onConnectionFailed", connectionResult.toString());

        // Without a resolution, only the toast and the logs happen. With one, a resolution is
        // started on the activity and the client is then connected with sign-in optional.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            } catch (IntentSender.SendIntentException e) {
                Log.e("Unhandled Exception", e.getMessage(), e);
            }
        }
    }

    /**
     * Response listener for twitter responses.
     */
    private class ResponseListener implements DialogListener {

        @Override
        public void onComplete(Bundle values) {
            Log.e("bundle", values.toString());
            String providerName = values.getString("provider");
            Log.d("Share-Bar", "Provider Name = " + providerName);
            Toast.makeText(getActivity(), providerName + " connected", Toast.LENGTH_SHORT).show();

            // The Twitter auth task starts only when the profile has a validated id.
            if (socialAuthAdapter.getUserProfile().getValidatedId() != null) {
                authTaskAsynch.authTask(AuthenticationType.socialMediaSignUpTwitter, socialAuthAdapter);
            }
        }

        @Override
        public void onBack() {
            //back Button was called before completion, enabled the login button again.
            twitter.setEnabled(true);
        }

        @Override
        public void onCancel() {
            //login via twitter was cancelled, enabled the login button again.
            twitter.setEnabled(true);
        }

        @Override
        public void onError(SocialAuthError socialAuthError) {
            Log.e("ERROR", socialAuthError.toString(), socialAuthError);
            //login via twitter failed, enabled the login button again.
            twitter.setEnabled(true);
        }

    }

    /**
     * Received Google Plus Response.
     */
    public void resultFromGoogleAuthRequester(SocialAuthParams socialAuthParams, final Context context) {
        authTaskAsynch.authTask(AuthenticationType.socialMediaSignUpGooglePlus, socialAuthParams);
    }

    /**
     * Callback from OnRequestFinished when a login request ends; re-enables the submit button
     * disabled in onSubmit.
     */
    public void onSignupLoginUpdateFinished() {
        login_button.setEnabled(true);
    }

    /**
     * Called by ValidationAsync when the token is empty. It sends the form map as a custom login
     * through a new AuthTaskAsynch bound to the activity.
     */
    @Override
    public void onEmptyToken(HashMap<String, Object> map) {
        new AuthTaskAsynch(getActivity()).authTask(AuthenticationType.customLogin, map);
    }
}
