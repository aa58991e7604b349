/*
 * Splash screen that decides where the app goes on launch or resume: it reads optional routing
 * extras from the launching intent, then on every resume runs one of three start-up paths. With a
 * stored login it checks the token and loads the content tree at the same time; with no app id it
 * asks for a PIN; otherwise it fetches the authentication schema. The token check and tree load
 * report back through onTokenChecked and onTreeLoaded, and attemptToProceed only routes onward
 * once both have answered. The three static helper classes hold the activity through a
 * WeakReference and call back into it.
 */
package com.zalsatix.eventbrowser.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.material.snackbar.Snackbar;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthTaskAsynch;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.model.dynamicauthentication.AuthenticationPage;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.AuthServerException;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Implements TreeLoaded for the content-tree callback, OnConnectionChange to retry when
 * connectivity returns, and SnackBarHandler so the static helpers can show or hide the offline
 * banner.
 */
public class SplashActivity extends IliActivity implements TreeLoaded, OnConnectionChange, SnackBarHandler {
    private static final String TAG = "SplashActivity";
    public static final String GO_TO_ID_EXTRA = "node_id";
    public static final String SMS_CODE = "userId";
    public static final String GO_TO_TITLE_EXTRA = "title";
    public static final String ACTIVITY_CLASS_EXTRA = "class";
    public static final String LOCATION_ID_EXTRA = "locationId";
    public LocationTracker locationTracker;
    private Snackbar snackbar;
    /**
     * Back presses are swallowed while this is false, and onPause resets it to false.
     */
    private boolean canGoback = false;
    /**
     * Deep-link target: a node id plus the activity class to open it in. Both stay null unless
     * both extras arrive and the class is not a splash screen.
     */
    private String goToId = null;
    private Class<IliActivity> activityClass = null;

    /**
     * Tri-state: null means the tree has not answered yet, true means a cached tree exists, and
     * false means loading finished without one.
     */
    private Boolean treeLoaded = null;
    /**
     * tokenChecked records that an answer arrived. tokenCheckedResult holds that answer, where
     * null means the check hit a non-authentication server error.
     */
    private boolean tokenChecked = false;
    private Boolean tokenCheckedResult = null;

    private RelativeLayout relativeLayout;
    /**
     * Reason string passed to onTokenChecked with a failed token check; it picks the lock screen
     * or a session wipe in attemptToProceed.
     */
    private String reason;
    private Node notifiedNode;
    private String notifiedType;
    private String notifiedId;
    /**
     * Set only when the intent carries a notification node. It makes attemptToProceed route
     * through goToCorrectIntent instead of the deep-link or default page.
     */
    private boolean openedFromPushNotification;
    private Location currentUserLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.activateSearchFeature(false);
        super.initNode((Node) null);
        setContentView(R.layout.activity_main);
        IliApplication.getInstance().setSplashScreen(this);
        // Location tracker built with this activity as its context and owner. Its client is
        // connected in onResume and disconnected in onPause, and the connect callback does
        // nothing.
        locationTracker = new LocationTracker(this, this, new LocationTracker.OnGoogleClientConnected() {
            public void onGoogleClientConnected(Bundle bundle) {
                // Nothing to do when the client connects.
            }
        });
        // When checkIfShouldLockApp returns false, onCreate returns here, so the intent extras are
        // not read, relativeLayout is not looked up and onCreateEnd is not called.
        if (!checkIfShouldLockApp()) {
            return;
        }
        // The notification type and id are read only when the node extra is present, and either
        // may still be null.
        if (getIntent().hasExtra("nodeFromNotification")) {
            this.notifiedNode = (Node) getIntent().getSerializableExtra("nodeFromNotification");
            this.notifiedType = getIntent().getStringExtra("typeFromNotification");
            this.notifiedId = getIntent().getStringExtra("idFromNotification");
            this.openedFromPushNotification = true;
        }

        // Opened for another location (a geofence notification): its content is loaded instead.
        if (getIntent().hasExtra(LOCATION_ID_EXTRA)) {
            IliApplication.getInstance().getPreferencesManager().saveLocationId(getIntent().getStringExtra(LOCATION_ID_EXTRA));
            // The stored location id is replaced first, and then the cached tree is dropped so it
            // is not reused for the new location.
            IliApplication.getInstance().deleteCacheTree();
        }

        // Both the node id and the target class are needed; one without the other is ignored and
        // the default page opens.
        if (getIntent().hasExtra(GO_TO_ID_EXTRA) && getIntent().hasExtra(ACTIVITY_CLASS_EXTRA)) {
            goToId = getIntent().getStringExtra(GO_TO_ID_EXTRA);
            // This cast is unchecked, so a class extra that is not an IliActivity only fails
            // later, when an intent is started with it.
            activityClass = (Class<IliActivity>) getIntent().getSerializableExtra(ACTIVITY_CLASS_EXTRA);
            // Never redirect back to the splash screen itself
            if (SplashActivity.class.isAssignableFrom(activityClass)) {
                activityClass = null;
                goToId = null;
            }
        }

        relativeLayout = (RelativeLayout) findViewById(R.id.activity_main_relative_layout);

        // Runs only on the path that reaches the end of the method, after the layout and
        // relativeLayout are ready.
        super.onCreateEnd(savedInstanceState);
    }

    /**
     * Stores the location handed in. getLastKnownLocation just returns it, and it is null until
     * something calls this setter.
     */
    public void setCurrentUserLocation(Location location) {
        this.currentUserLocation = location;
    }

    public Location getLastKnownLocation() {
        return this.currentUserLocation;
    }

    /**
     * Called from onResume, from the PIN flow after an app id is saved, from the snackbar retry
     * and on reconnection, so it must tolerate being run repeatedly.
     */
    public void handleAuthentication() {
        // The gate flags are cleared so answers from an earlier run cannot combine with the new
        // one inside attemptToProceed.
        treeLoaded = null;
        tokenChecked = false;
        tokenCheckedResult = null;
        IliApplication application = IliApplication.getInstance();
        String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        // A stored login id takes priority. An app id that is null or empty means the PIN dialog.
        // Otherwise the app has an id but no login, so the authentication schema is fetched.
        if (application.getPreferencesManager().getLoginId() != null) {
            CheckToken checkToken = new CheckToken(new WeakReference<Activity>(this));
            checkToken.checkToken();
            // The tree load starts right after the token request without waiting for it, and the
            // two callbacks can arrive in either order.
            application.loadTree(this, true);
        } else if(appId == null || appId.isEmpty()) {
            pinDialog();
        } else {
            FetchAuthenticationSchema fetchAuthenticationSchema = new FetchAuthenticationSchema(new WeakReference<Activity>(this));
            fetchAuthenticationSchema.fetchAuthSchema();
        }
    }

    @Override
    public void onBackPressed() {
        // Only this case lets the default back behaviour run; otherwise back does nothing on the
        // splash screen.
        if (canGoback) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The connection listener is removed while paused, so onConnected cannot restart
        // authentication in the background; onResume registers it again.
        IliApplication.getInstance().setConnectionListener(null);
        canGoback = false;
        super.onPause();
        Log.d(TAG, "onPause");
        // Pairs with connectGoogleApiClient in onResume, so the location client is only connected
        // while the splash is in the foreground.
        locationTracker.disconnectGoogleApiClient();
        super.onPauseEnd();
    }

    @Override
    protected void onResume() {
        Log.i("App Resumed", "SplashActivity was resumed: (getLocationId is null: " + (IliApplication.getInstance().getPreferencesManager().getLocationId() == null) + ")");
        // The listener is registered before super.onResume and before authentication starts, so a
        // connectivity change during start-up reaches onConnected.
        IliApplication.getInstance().setConnectionListener(this);
        super.onResume();
        locationTracker.connectGoogleApiClient();
        // Authentication restarts on every resume, including a return from the PIN dialog or
        // another activity.
        handleAuthentication();
        onResumeEnd();
    }

    public void attemptToProceed() {
        // Waits for both callbacks. For example, if the tree answers first, treeLoaded is set but
        // tokenChecked is still false, so this returns and the later onTokenChecked call runs the
        // rest.
        if (treeLoaded == null || !tokenChecked) {
            Log.d(TAG, "Cannot proceed: treeLoaded=" + treeLoaded + " tokenChecked=" + tokenChecked + " tokenCheckedResult=" + tokenCheckedResult);
            return;
        }
        IliApplication application = IliApplication.getInstance();
        // A null result comes from a server error other than an authentication failure. Nothing is
        // routed, and the splash waits for a retry through the snackbar, a reconnection or a
        // resume.
        if (tokenCheckedResult == null) {
            return;
        }
        if (!tokenCheckedResult) {
            if (reason != null) {
                // The CANCEL reason opens the subscription lock screen as a new task with the
                // activities above it cleared. Any other reason wipes the cached tree and the
                // session and simply closes the splash.
                if (reason.equals(AuthServerException.ServerExceptionReason.CANCEL.toString())) {
                    Intent i = new Intent(this, application.getDispatcher().getSubscriptionLockActivityClass());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                    return;
                } else {
                    application.deleteCacheTree();
                    application.getPreferencesManager().clearSession();
                    finish();
                    return;
                }
            }
        }

        // When onTreeLoaded found no cached tree, treeLoaded is false and nothing happens here, so
        // the splash stays open.
        if (treeLoaded) {
            // Push registration needs both the tree settings flag and the stored user preference,
            // and runs before any navigation.
            if(application.getCacheTree().getSettings().hasPushNotifications() && application.getPreferencesManager().loadPushNotifications()) {
                registerNotifications();
            }
            // A notification launch always wins over a deep-link target carried in the same
            // intent.
            if(this.openedFromPushNotification){
                this.goToCorrectIntent(this.notifiedNode, this.notifiedType, this.notifiedId);
                finish();
            } else if (activityClass == null) {
                Intent i = new Intent(SplashActivity.this, application.getDispatcher().getPageActivityClass());
                startActivity(i);
                finish();
            } else {
                // The id is resolved against the freshly loaded tree. An id no longer in the tree
                // falls back to the default page instead of opening the target with a null node.
                Node destination = application.getCacheTree().getNode(goToId);
                if (destination == null) {
                    Intent i = new Intent(SplashActivity.this, application.getDispatcher().getPageActivityClass());
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(SplashActivity.this, activityClass);
                    i.putExtra("node", destination);
                    // The title is forwarded unchanged. The two list flags are copied only when
                    // true, so the target sees them missing rather than false.
                    i.putExtra("title", getIntent().getStringExtra("title"));
                    if(getIntent().getBooleanExtra("categories_list", false)){
                        i.putExtra("categories_list", getIntent().getBooleanExtra("categories_list", false));
                    }
                    if(getIntent().getBooleanExtra("static_list", false)){
                        i.putExtra("static_list", getIntent().getBooleanExtra("static_list", false));
                    }
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    /**
     * Builds the notification intent, marked by addNotificationMark with the type and id, and
     * starts it. A null node opens the home node alone, and an unrecognised type opens the page
     * activity alone, with the node under fromStatusBar. Each known type starts the page activity
     * and the target together, so back from the target lands on a page instead of leaving the app.
     */
    private void goToCorrectIntent(Node node, String type, String notificationId) {
        IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
        Tree currentTree = IliApplication.getInstance().getCacheTree();
        Intent notificationIntent = addNotificationMark(new Intent(), type, notificationId);
        // The home page is started on its own here, with no parent intent below it.
        if(node == null){
            Log.e("PUSH NODE", "HOME PAGE");
            Node home = currentTree.getHomeNode();
            notificationIntent.setClass(this, dispatcher.getPageActivityClass());
            notificationIntent.putExtra("node", home);
            startActivity(notificationIntent);
            return;
        } else if("event".equals(type)){
            notificationIntent.setClass(this, dispatcher.getTileListActivityClass());
            notificationIntent.putExtra("node", node);
        }else if("tilist".equals(type)){
            notificationIntent.setClass(this, dispatcher.getTileListActivityClass());
            notificationIntent.putExtra("node", node);
            notificationIntent.putExtra("static_list", true);
        }else if("catilist".equals(type)){
            notificationIntent.setClass(this, dispatcher.getTileListActivityClass());
            notificationIntent.putExtra("node", node);
            notificationIntent.putExtra("categories_list", true);
        }else if("tile".equals(type)){
            notificationIntent.setClass(this, dispatcher.getTileActivityClass());
            notificationIntent.putExtra("node", node);
        }
        else if ("livestream".equals(type)) {
            notificationIntent.setClass(this, dispatcher.getLiveStreamActivityClass());
            notificationIntent.putExtra("node", node);
        }else{
            notificationIntent.setClass(this, dispatcher.getPageActivityClass());
            notificationIntent.putExtra("fromStatusBar", node);
            startActivity(notificationIntent);
            return;
        }
        // startActivities puts the parent below the notification intent on the back stack, so the
        // notification target appears on top.
        Intent parentIntent = new Intent();
        parentIntent.setClass(this, dispatcher.getPageActivityClass());
        parentIntent.putExtra("fromNotification", "Ey it worked");
        startActivities(new Intent[]{parentIntent, notificationIntent});
    }
    /**
     * Runs the instance-id token request off the main thread. doInBackground stores any failure in
     * exception, and onPostExecute on the main thread either sends the token to the server or logs
     * the stored exception.
     */
    public static class NotificationRegistrationTask extends AsyncTask<Void,Void,String> {
        private Exception exception = null;
        private Activity context;
        private String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

        public NotificationRegistrationTask(Activity context){
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                // getToken performs network I/O, which is why it runs in doInBackground rather
                // than on the main thread.
                String token = instanceID.getToken(PROJECT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // An empty token is turned into an IOException. A null token throws inside the try
                // on length(), and that exception is caught and stored the same way.
                if(token.length() > 0){
                    return token;
                } else {
                    exception = new IOException("Notification registration id was not generated by google cloud server.");
                }
            } catch (Exception e) {
                Log.e("error","push line 506");
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String registrationId) {
            // Registration with the backend happens only when both checks pass, and every result
            // of that request is ignored by the empty handler.
            if(exception == null && registrationId != null){
                IliApplication application = IliApplication.getInstance();
                application.getIliRequester().registerNotifications(registrationId, new NetworkResponseHandler<Void>(){

                    @Override
                    public void onSuccess(Void response) {

                    }

                    @Override
                    public void handleCommonErrorBehaviour() {

                    }

                    @Override
                    public void onRequestAddedToQueue(int queueSize) {

                    }
                });
            } else {
                Log.e("error","push notification", exception);
            }
        }
    }

    /**
     * The thread-pool executor lets this task run alongside other AsyncTasks instead of queueing
     * behind them on the default serial executor.
     */
    private void registerNotifications() {
        NotificationRegistrationTask task = new NotificationRegistrationTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the stored session token and reports the outcome to the owning SplashActivity through
     * onTokenChecked, or shows the offline snackbar on a common network error. The WeakReference
     * lets the splash be collected while the request is pending, and every callback returns early
     * once it is gone.
     */
    public static class CheckToken {

        private WeakReference<Activity> context;

        public CheckToken(WeakReference<Activity> context) {
            this.context = context;
        }

        public void checkToken() {
            // No request is sent at all when the activity has already been collected.
            if (context.get() == null) {
                return;
            }

            IliApplication.getInstance().getIliRequester().checkToken(new NetworkResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {
                    handleResult();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);
                    // A splash that has been collected meanwhile gets no answer.
                    Activity activity = context.get();
                    if (activity == null) {
                        return;
                    }
                    Toast.makeText(activity, error.getMessage(activity), Toast.LENGTH_LONG).show();

                    // Only an AuthenticationException counts as a failed token. Its data is cast
                    // to a string map whose reason entry is normalised through
                    // ServerExceptionReason. Any other server error reports null, which leaves
                    // attemptToProceed waiting.
                    if ("AuthenticationException".equals(error.code)) {
                        String reason = AuthServerException.ServerExceptionReason.getReasonByValue(((Map<String, String>) error.data).get("reason")).toString();
                        ((SplashActivity) activity).onTokenChecked(false, reason);
                    } else {
                        ((SplashActivity) activity).onTokenChecked(null, null);
                    }
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    handleCommonError();
                }

                @Override
                public void onRequestAddedToQueue(int queueSize) {

                }
            });
        }

        /**
         * A successful check always reports true with no reason.
         */
        private void handleResult() {
            Activity activity = context.get();
            if (activity == null) {
                return;
            }
            ((SplashActivity) activity).onTokenChecked(true, null);
        }

        /**
         * The snackbar is shown only when the referenced activity implements SnackBarHandler. No
         * token result is reported, so the gate stays closed until a retry.
         */
        private void handleCommonError() {
            Context context = this.context.get();
            if (context == null) {
                return;
            }
            if (context instanceof SnackBarHandler) {
                ((SnackBarHandler) context).showSnackBar(true);
            }
        }
    }
    /**
     * Shows a modal PIN dialog that back presses and outside touches cannot dismiss, so it closes
     * only through a valid confirm. The spinner choice becomes the application type before the app
     * id is requested.
     */
    public void pinDialog(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View pinSheet = inflater.inflate(R.layout.pin_authentication, null);
        final EditText appPinTxt = (EditText) pinSheet.findViewById(R.id.appPin);
        final Spinner type = (Spinner) pinSheet.findViewById(R.id.type_spinner);
        Button confirm = (Button) pinSheet.findViewById(R.id.confirm_button);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(pinSheet);
        alertDialog.setCanceledOnTouchOutside(false);

        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String pin = appPinTxt.getText().toString();
                // An invalid PIN leaves the dialog open; pinsAreValid has already shown the toast.
                if(pinsAreValid(pin)){
                    String typeText = type.getSelectedItem().toString();
                    IliApplication.getInstance().setApplicationType(typeText);
                    alertDialog.dismiss();
                    // The dialog is dismissed first, and fetchAppId may open a fresh one if the
                    // server returns an empty id.
                    fetchAppId(pin);
                }
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Resolves a PIN to an app id. A non-empty id is stored, the dispatcher is filled from it and
     * authentication is restarted, which then takes the schema branch. An empty id shows an error
     * and reopens the PIN dialog.
     */
    private  void fetchAppId(String pin){
        IliApplication.getInstance().getIliRequester().getAppIdFromPin(pin, new NetworkResponseHandler<String>() {
            @Override
            public void onSuccess(String appId) {
                IliApplication application = IliApplication.getInstance();
                // A null id does nothing: no message is shown and the dialog is not reopened.
                if(appId != null){
                    if(!appId.isEmpty()){
                        application.getPreferencesManager().setPinApp(true);
                        application.getPreferencesManager().setAppId(appId);
                        application.fillDispatcher(appId);
                        handleAuthentication();
                    } else {
                        Toast.makeText(SplashActivity.this,getString(R.string.invalid_pin), Toast.LENGTH_LONG).show();
                        pinDialog();
                    }
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }

            @Override
            public void onRequestAddedToQueue(int queueSize) {

            }
        });
    }

    /**
     * A PIN must have at least two characters: "7" is rejected with a toast and "42" passes.
     * Nothing else is checked locally.
     */
    private boolean pinsAreValid(String pin) {
        if(pin.length() > 1){return true;} else {Toast.makeText(this, R.string.invalidPins, Toast.LENGTH_SHORT).show();}
        return false;
    }

    /**
     * Runs two requests in sequence, the profile and authentication flags and then the
     * authentication page. It shows a progress dialog for the duration and then either signs in as
     * a guest or opens the authentication activity.
     */
    public static class FetchAuthenticationSchema {

        private WeakReference<Activity> context;
        protected ProgressDialog loadingWheel;

        public FetchAuthenticationSchema(WeakReference<Activity> context) {
            this.context = context;
        }

        /**
         * The progress dialog is skipped when the activity is gone or finishing, since it needs a
         * live window to show.
         */
        private void handlePreExecute() {
            Activity activity = context.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            loadingWheel = new ProgressDialog(activity, R.style.AppSpecializedDialogs);
            loadingWheel.setMessage(activity.getResources().getString(R.string.loadingMessage));
            loadingWheel.show();
        }

        public void fetchAuthSchema() {
            getAppHasProfileAndAuthentication();
        }

        /**
         * The activity check comes before handlePreExecute, so no dialog is created and no request
         * is sent once the splash has been collected.
         */
        private void getAppHasProfileAndAuthentication() {
            if (context.get() == null) {
                return;
            }
            handlePreExecute();
            IliApplication.getInstance().getIliRequester().getAppHasProfileAndAuthentication(new NetworkResponseHandler<Map>() {
                @Override
                public void onSuccess(Map map) {
                        // Each flag is stored only when the map contains it as a non-null Boolean,
                        // so a missing key leaves the earlier preference untouched.
                        if(map != null) {
                            Boolean hasAuthentication = (Boolean) map.get("authentication");
                            Boolean needsProfile = (Boolean) map.get("profile");
                            if(needsProfile != null){IliApplication.getInstance().getPreferencesManager().setAppNeedsProfile(needsProfile);}
                            if(hasAuthentication != null){IliApplication.getInstance().getPreferencesManager().setAppHasAuthentication(hasAuthentication);}
                        }
                        // The authentication page is requested even when the map is null.
                        getAuthentication();
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    handleErrorResult();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);
                    Activity activity = context.get();
                    if (activity != null) {
                        Toast.makeText(activity, error.getMessage(activity), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRequestAddedToQueue(int queueSize) {

                }
            });
        }

        private void getAuthentication() {
            if (context.get() == null) {
                return;
            }
            IliApplication.getInstance().getIliRequester().getAuthentication(new NetworkResponseHandler<AuthenticationPage>() {
                @Override
                public void onSuccess(AuthenticationPage response) {
                    handleResult(response);
                }

                @Override
                public void handleCommonErrorBehaviour() {
                    handleErrorResult();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);
                    Activity activity = context.get();
                    if (activity != null) {
                        Toast.makeText(activity, error.getMessage(activity), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRequestAddedToQueue(int queueSize) {

                }
            });
        }

        /**
         * Ends the flow. The loading wheel is dismissed, a null schema shows the offline snackbar,
         * and a schema without login and signup pages triggers guest authentication.
         */
        public void handleResult(AuthenticationPage authSchema) {
            Activity activity = context.get();
            if (activity == null) {
                return;
            }
            cancelLoadingWheel();
            if (authSchema == null) {
                tryShowSnackBar(activity, true);
            } else {
                // With at least one page present, the schema is handed to the authentication
                // activity and the splash finishes.
                if (authSchema.getLoginPage() == null && authSchema.getSignupPage() == null) {
                    AuthTaskAsynch authTaskAsynch = new AuthTaskAsynch(activity);
                    authTaskAsynch.authTask(AuthenticationType.guest);
                } else {
                    Intent authActivity = new Intent(activity, IliApplication.getInstance().getDispatcher().getAuthenticationActivityClass());
                    authActivity.putExtra("AUTHENTICATION", authSchema);
                    activity.startActivity(authActivity);
                    activity.finish();
                }
            }
        }

        /**
         * Any exception from dismissing is logged instead of propagated, and the field is cleared
         * after a successful dismiss so it is never dismissed twice.
         */
        protected void cancelLoadingWheel() {
            try {
                if (loadingWheel != null && loadingWheel.isShowing()) {
                    loadingWheel.dismiss();
                }
                loadingWheel = null;
            } catch (Exception e) {
                Log.e(TAG, "Error while dismissing loading wheel", e);
            }
        }

        /**
         * The snackbar is shown before the wheel is cleared, and only while the activity is still
         * referenced.
         */
        private void handleErrorResult() {
            if (context.get() != null) {
                tryShowSnackBar(context.get(), true);
            }
            cancelLoadingWheel();
        }

        private void tryShowSnackBar(Context context, boolean show) {
            if (context instanceof SnackBarHandler) {
                ((SnackBarHandler) context).showSnackBar(show);
            }
        }
    }

    /**
     * Only a regained connection acts here: it hides the offline banner and restarts
     * authentication. A lost connection is ignored.
     */
    @Override
    public void onConnected(boolean connection) {
        if (connection) {
            this.showSnackBar(false);
            handleAuthentication();
        }
    }

    /**
     * The indefinite snackbar stays until hidden, and its retry action reruns
     * handleAuthentication. Hiding clears the field, so a second hide does nothing.
     */
    @Override
    public void showSnackBar(boolean show) {
        if (show) {
            this.snackbar = Snackbar.make(this.relativeLayout, R.string.noInternetConnection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    handleAuthentication();
                }

            });
            this.snackbar.show();
        } else {
            if (this.snackbar != null) {
                this.snackbar.dismiss();
                this.snackbar = null;
            }
        }
    }

    @Override
    public void onTreeLoaded() {
        // The tree counts as loaded only if the application now holds a cached tree, so a finished
        // load with no tree yields false.
        this.treeLoaded = IliApplication.getInstance().getCacheTree() != null;
        attemptToProceed();
    }

    /**
     * tokenChecked becomes true whatever the result, so even a null result opens the first gate in
     * attemptToProceed.
     */
    public void onTokenChecked(Boolean tokenChecked, String reason) {
        this.tokenChecked = true;
        this.tokenCheckedResult = tokenChecked;
        this.reason = reason;
        attemptToProceed();

    }

    /**
     * Permission results reach this override and are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
