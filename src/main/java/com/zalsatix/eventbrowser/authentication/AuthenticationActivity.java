package com.zalsatix.eventbrowser.authentication;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.material.tabs.TabLayout;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.LayeredBackgroundForActivity;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.model.dynamicauthentication.AuthenticationPage;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login Activity
 */
public class AuthenticationActivity extends IliActivity implements OnRequestFinished {

    //Intent used for the splash activity
    public static final String AUTHENTICATION_INTENT = "AUTHENTICATION";

    //the key used to especially retrieve data from a bundle
    private static final String AUTHENTICATION_KEY = "AUTHENTICATION_KEY";

    /**
     * the authentication page that holds the information of the login page and signup page
     */
    private AuthenticationPage auth;

    /**
     * The root view of the activity, the view group that is the parent to all the controls
     */
    private View rootView;

    /**
     * button that appears on the bottom and has the text that allows the user to skip the authentication
     */
    private Button skipAuthentication;

    /**
     * Asynch task that is used when a skip authentication or a social media authentication is done.
     */
    private AuthTaskAsynch authTaskAsynch;

    /**
     * viewpager that holds the Login and the SignUpFragments inside
     */
    private ViewPager pager;

    private TabLayout tabLayout;

    private LoginFragment loginFragment;

    private SignUpFragment signUpFragment;

    private Target target;
    /**
     * Facebook callback manager, manages tha returning of the response from the facebook library
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.activateSearchFeature(false);
        super.initNode((Node) null);
        //initializing the facebook application context
        FacebookSdk.sdkInitialize(getApplicationContext());

        //the callback manager that is the receiver for the facebook sdk
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.authentication_activity);

        pager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs_authentication);
        rootView = findViewById(R.id.authenticationActivity);

        // A saved state wins over the intent extra, so a recreated activity reuses the page it
        // already had instead of the one it was first started with.
        if (savedInstanceState != null)
            auth = (AuthenticationPage) savedInstanceState.getSerializable(AUTHENTICATION_KEY);
        else
            auth = (AuthenticationPage) getIntent().getSerializableExtra(AUTHENTICATION_INTENT);

        // With no page from either source the schema is fetched from the server, and the UI is
        // built only once it arrives.
        if (auth != null)
            buildUI();
        else
            getAuthenticationSchema();

        //initializing the asynch task that handles the
        // skip authentication and the social media authentication
        authTaskAsynch = new AuthTaskAsynch(this);
        super.onCreateEnd(savedInstanceState);
    }

    private void getAuthenticationSchema() {
        new SplashActivity.FetchAuthenticationSchema(new WeakReference<>(this)) {
            @Override
            public void handleResult(AuthenticationPage auth) {

                // The fetch can finish after the activity is closing; touching views or showing
                // toasts then is skipped.
                if (!isFinishing()) {
                    cancelLoadingWheel();
                    AuthenticationActivity.this.auth = auth;

                    // A null result leaves the activity without pager pages or skip button, only
                    // an error toast.
                    if (AuthenticationActivity.this.auth == null)
                        Toast.makeText(AuthenticationActivity.this, R.string.errorConnectingToServer, Toast.LENGTH_SHORT).show();
                    else
                        buildUI();
                }
            }
        }.fetchAuthSchema();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the skip button each time the activity returns, since a click disables it
        // until then.
        setSkipAuthenticationEnable(true);
        super.onResumeEnd();
    }

    /**
     * Turns the skip authentication button  either enabled or disabled
     * @param enabled true to make the button clickable, false otherwise
     */
    public void setSkipAuthenticationEnable(boolean enabled) {
        // The button is looked up only when the page has a skip option, so it can still be null
        // here.
        if (skipAuthentication != null) {
            skipAuthentication.setEnabled(enabled);
        }
    }

    /**
     * Builds the whole UI of the activity
     */
    private void buildUI() {
        //building the viewPager and attaching the TabLayout to it
        initAdapter();

        //building the colors of the activity from the authentication schema

        initColors();
        //register the facebook callback if the facebook is supported
        if (auth.getLoginPage() != null && auth.getLoginPage().hasFacebook())
            registerFacebookCallback();

        //initializing the skip authentication button if initializable
        if (auth.getSkipAuthentication() != null) {

            // Only called when a skip option exists, so the GONE branch inside initUISkipAuth is
            // not reached from here.
            initUISkipAuth();
        }
    }

    /**
     * Registers the callback from the facebook, when it's used by the user to log in
     * and the response is returned
     */
    private void registerFacebookCallback() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // Reads the SDK's current token rather than the one in loginResult; both
                        // refer to the login that just succeeded.
                        getProfileInformationFacebook(AccessToken.getCurrentAccessToken());
                    }

                    @Override
                    public void onCancel() {

                        Log.e("FACEBOOK", "Canceled");
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        Log.e("FACEBOOK", "onError", exception);
                        Toast.makeText(AuthenticationActivity.this, exception.toString(),
                                Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * creates and initializes an adapter of PagerAdapter type
     * and descendantClasses, which holds the {@link com.zalsatix.eventbrowser.authentication.LoginFragment} and the
     * {@link com.zalsatix.eventbrowser.authentication.SignUpFragment}
     *
     */
    private void initAdapter() {

        // getItem and getPageTitle must pick pages by the same rules as getCount. With no login
        // page, position 0 is the signup page; with both, position 1 falls through to signup.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                if (position == 0 && auth.getLoginPage() != null) {
                    loginFragment = new LoginFragment();
                    //building the Bundle object
                    Bundle data = new Bundle();
                    data.putSerializable("login", auth.getLoginPage());
                    // Tells the login fragment there is no signup page to switch to.
                    data.putBoolean("PRE_APPROVED_BUNDLE", auth.getSignupPage() == null);
                    loginFragment.setArguments(data);
                    return loginFragment;
                } else if (auth.getSignupPage() != null && auth.getSignupPage().getFields().length > 0) {
                    signUpFragment = new SignUpFragment();
                    //building the Bundle object
                    Bundle data = new Bundle();
                    data.putSerializable("signup", auth.getSignupPage());
                    signUpFragment.setArguments(data);
                    return signUpFragment;
                }

                return null;
            }

            @Override
            public int getCount() {

                // The adapter is built only after auth is set, but getCount can still be asked
                // before that check matters, so it reports no pages.
                if (auth == null) {
                    return 0;
                }

                int pages = 0;

                if (auth.getLoginPage() != null)
                    pages++;

                if (auth.getSignupPage() != null && auth.getSignupPage().getFields().length > 0) {
                    pages++;
                }

                return pages;
            }

            @Override
            public CharSequence getPageTitle(int position) {

                if (position == 0 && auth.getLoginPage() != null) {
                    return auth.getLoginPage().getTitle();
                } else if (auth.getSignupPage() != null && auth.getSignupPage().getFields().length > 0) {
                    return auth.getSignupPage().getTitle();
                }

                return null;
            }
        };
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

    }

    /**
     * Initializes the UI controls and styles the skip authentication button based on the data
     * of the skip authentication that's stored inside the {@link #auth}
     */
    private void initUISkipAuth() {
        skipAuthentication = (Button) findViewById(R.id.skipAuthentication);

        if (auth.getSkipAuthentication() == null) {
            skipAuthentication.setVisibility(View.GONE);
        } else {
            skipAuthentication.setVisibility(View.VISIBLE);
            auth.getSkipAuthentication().copyStyleIntoView(skipAuthentication);
            skipAuthentication.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //disabling the skip authentication.
                    setSkipAuthenticationEnable(false);
                    onSkipAuth();
                }
            });
        }
        // The keyboard listener is attached only when the skip button exists, because it changes
        // that button's visibility.
        hideSkipAuthenticationOnKeyboardUP(rootView);
    }

    /**
     * Replaces the alpha channel and keeps red, green and blue; alpha is 0 to 255, so 100 is about
     * 39 percent opaque.
     */
    public static int addAlphaToColor(int alpha, int color) {

        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Initializes the colors and the background of the activity
     */
    private void initColors() {

        IliApplication application = IliApplication.getInstance();

        if (auth.getBackgroundImage() == null || auth.getBackgroundImage().isEmpty()) {

            getWindow().setBackgroundDrawable(new ColorDrawable(auth.getBackgroundColor()));
        } else {
            // Kept in a field because Picasso holds targets weakly; a local target could be
            // collected before the image loads.
            target = new LayeredBackgroundForActivity(this, auth.getBackgroundColor());
            Picasso.with(application).load(auth.getBackgroundImage()).into(target);
        }

        int textColor = auth.getActive().getFontColor();

        // Unselected tabs use the active font color at alpha 100 out of 255, so they look dimmed
        // next to the selected one.
        int textColorUnselected = addAlphaToColor(100, textColor);

        tabLayout.setTabTextColors(textColorUnselected, textColor);
        // Fully transparent color, so the selected tab is shown only by its text color, not an
        // indicator bar.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#00ffffff"));
    }

    /**
     * Starts the asynchronous task that fulfills the skipping authentication
     */
    private void onSkipAuth() {
        authTaskAsynch.authTask(AuthenticationType.guest);
    }

    /**
     * Makes the skip authentication button visible or gone if the keyboard is up or down
     *
     * @param rootView the main view of the activity that contains all the controls
     */
    public void hideSkipAuthenticationOnKeyboardUP(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;

                        // The keyboard counts as open when it covers over 15 percent of the root
                        // height, e.g. more than 300 px on a 2000 px screen; smaller gaps such as
                        // navigation bars keep the button visible.
                        if (keypadHeight > screenHeight * 0.15) {
                            // 0.15 ratio is perhaps enough to determine keyPad visibility
                            skipAuthentication.setVisibility(View.GONE);
                        } else {
                            // keyboard is closed
                            skipAuthentication.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        if (loginFragment != null)
            loginFragment.onSignupLoginUpdateFinished();
        if (signUpFragment != null)
            signUpFragment.onSignupLoginUpdateFinished();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code GP_SIGN_IN is taken as the Google sign-in result, and every other code goes to the
        // Facebook callback manager. A failure there is logged, not shown to the user.
        if (requestCode == LoginFragment.GP_SIGN_IN) {

            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                loginFragment.handleSignInResult(result, this);
            } catch (Exception ex) {
                Log.e("Google login", ex.getMessage(), ex);
            }


        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void getProfileInformationFacebook(AccessToken accessToken) {
        // Asks Graph for the profile of the logged-in user, then starts social signup with the
        // fields it returns.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        if (response.getError() != null) {
                            IliApplication.getInstance().getIliLogger().log(response.getError().getException());
                            Toast.makeText(AuthenticationActivity.this, getString(R.string.cannotLoginFacebook), Toast.LENGTH_LONG).show();
                        } else {
                            Log.e("object", object.toString());
                            try {
                                // Only id is required; a missing id throws JSONException and the
                                // login stops silently. The other fields become null when absent.
                                String id = object.getString("id");

                                String email = object.has("email") ? object.getString("email") : null;
                                String firstName = object.has("first_name") ? object.getString("first_name")
                                        : null;
                                String lastName = object.has("last_name") ? object
                                        .getString("last_name") : null;
                                String gender = object.has("gender") ? object.getString("gender") : null;
                                String profilePhoto = object.has("picture") ? object.getString("picture") : null;
                                SocialAuthParams socialAuthParams = new SocialAuthParams(id, "facebook", email
                                        , firstName, lastName,
                                        null, gender);
                                authTaskAsynch.authTask(AuthenticationType.socialMediaSignUpFacebook, socialAuthParams);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,gender,email,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page so onCreate can rebuild the UI without fetching it again.
        outState.putSerializable(AUTHENTICATION_KEY, auth);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (target != null) {
            target = null;
        }
    }
}
