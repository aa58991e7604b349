/*
 * Serves as the process-wide application object: it holds the shared services (preferences,
 * dispatcher, web requester, logger, billing, notification tracker, bad-words set) and exposes
 * itself through a static instance. onCreate sets up the image and font libraries, seeds
 * preferences from bundled properties, reads the product type and restores the cached data tree
 * from disk. loadTree refreshes that tree: with a saved location id it fires settings, tree and
 * badge requests, and without one it fetches locations and either picks the only one or asks the
 * splash screen's user to choose. The fetched tree gets its profile and settings in
 * loadTempProfileBase, is saved to the files directory, becomes the cache tree, and the waiting
 * TreeLoaded listener is told. The logout methods clear session and cache, restart at the splash
 * activity and shut down the PubNub client through a short service binding.
 */
package com.zalsatix.eventbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalsatix.billing.IliBillingManager;
import com.zalsatix.datastructure.BadWordsSet;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubClient;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubService;
import com.zalsatix.eventbrowser.geo.LocationSorter;
import com.zalsatix.eventbrowser.notifications.NotificationEntry;
import com.zalsatix.eventbrowser.notifications.NotificationTracker;
import com.zalsatix.eventbrowser.splash.OnConnectionChange;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.eventbrowser.splash.TreeLoaded;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.eventbrowser.utils.IliLifeCycleManager;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.eventbrowser.utils.LocationSortingComparator;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Settings;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.network.RequestMethods;
import com.zalsatix.utils.IliLoggerMethods;
import com.zalsatix.utils.IliProperties;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Registers itself as a lifecycle listener in onCreate, so the foreground and background callbacks
 * below come from IliLifeCycleManager.
 */
public class IliApplication extends Application implements IliLifeCycleManager.LifeCycleListener {
    private final static String TAG = "application";
    private static final long PICASSO_DISK_CACHE_SIZE = 1024 * 1024 * 150;
    private static final String httpAgentKey = "http.agent";
    /**
     * Assigned in the constructor, so getInstance returns this object from the moment the
     * framework constructs the application, before onCreate runs.
     */
    private static IliApplication instance;
	private final IliBillingManager billingManager;
	private Tree cacheTree;
	private File dir;
	private Tree tempCacheTree;
	private Profile profileFromAuthServer;
    private Settings settings;
    protected IliPreferencesManager preferencesManager;
    protected IliDispatcher dispatcher;
    /**
     * Stays 0 until the first handleTreeLoaded. That makes the first time-checked loadTree always
     * refetch, because now minus 0 is far more than 15000 ms.
     */
    private long lastUpdateTime;
    /**
     * Measured in seconds. loadTree multiplies it by 1000, so the default 15 allows at most one
     * time-checked refresh every 15000 ms.
     */
    private long timeCheckIntervalLimit = 15;
    private IliActivity currentActivity;
    private RequestMethods iliRequester;
    private String applicationType;
    public static final String GSON_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
    /**
     * Held weakly so the application, which lives as long as the process, does not keep a finished
     * activity in memory.
     */
    private WeakReference<TreeLoaded> treeUser;
    private WeakReference<SplashActivity> splashActivity;
    private OnConnectionChange onConnectionChange;
    private NotificationTracker notificationTracker;
    private BadWordsSet badWords;
    private IliLoggerMethods iliLogger;
    private BalanceConfig balanceConfig;
    
    /**
     * Read by FetchLocationsTask. The first time location permission is found missing it only sets
     * the current user location and clears this flag. Later runs then show the location picker
     * directly.
     */
    boolean shouldRequestPermissionAgain = true;
    /**
     * Filled by FetchLocationsTask when the server returns more than one location.
     * showLocationDialog may replace it with a distance-sorted list, and the picker's click
     * handler indexes into it.
     */
    public List<Location> returnedLocations;
    private LocationSorter locationSorter;

    public static IliApplication getInstance() {
        return instance;
    }

    /**
     * Builds a new Gson on each call. It writes null fields explicitly and formats dates as day
     * name, day, month name, four-digit year, 24-hour time and zone.
     */
    public static Gson gson() {
        return new GsonBuilder().serializeNulls().setDateFormat(GSON_DATE_FORMAT).create();
    }

    /**
     * Runs before onCreate. instance is set first, then the default font, the preferences manager,
     * the dispatcher and the billing manager are created.
     */
    public IliApplication() {
        instance = this;

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Roboto-Medium.ttf").setFontAttrId(R.attr.fontPath).build());

        preferencesManager = new IliPreferencesManager(this);
        dispatcher = new IliDispatcher();
        
        // Obtained through the overridable initializeBilling because the field is final and can
        // only be assigned here.
        billingManager = initializeBilling();
    }

    @Override
    public void onCreate() {
        // Registration comes first so that foreground and background changes are reported from the
        // start.
        IliLifeCycleManager.get(this).registerListener(this);
        setUserAgent();
        // remote WebView debugging only for debuggable builds
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // The memory cache is an LruCache sized from the context. setSingletonInstance makes this
        // builder's instance the one every later Picasso singleton lookup returns. Picasso throws
        // if a singleton already exists, so this must run before any other code touches it.
        Picasso picasso = new Picasso.Builder(this).memoryCache(new LruCache(this)).build();

        Picasso.setSingletonInstance(picasso);
        
        Fresco.initialize(this);
        
        // Runs before getAppId is read below, so values copied from product.properties into shared
        // preferences are already in place when the app id is looked up.
        loadProperties();
        loadApplicationType();
        
        String appId = preferencesManager.getAppId();
        if(appId != null){
        	// fillDispatcher runs before the requester and logger are taken from the dispatcher,
        	// so an override can configure the dispatcher first.
        	fillDispatcher(appId);
        }

        iliRequester = initializeWebRequester();
        iliLogger = initializeLogger();
        notificationTracker = new NotificationTracker();
        
        // Builds the bad-words set on a pool thread. getBadWords returns null until onPostExecute
        // stores the result on the main thread.
        new AsyncTask<Void, Void, BadWordsSet>() {
			@Override
			protected BadWordsSet doInBackground(Void... params) {
				return new BadWordsSet();
			}
        	
			@Override
			protected void onPostExecute(BadWordsSet result) {
				badWords = result;
			}
        	
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        // Restores the tree saved by an earlier run, so cached data is available before any
        // network refresh finishes.
        setCacheTree(loadTreeFromDisk());
		billingManager.consumeAll();

        super.onCreate();
        
    }

    private IliLoggerMethods initializeLogger() {
        return dispatcher.getIliLogger();
    }
    
    public IliLoggerMethods getIliLogger(){
    	return iliLogger;
    }

    /**
     * Called from the constructor. An override therefore runs before the subclass's own field
     * initializers have executed.
     */
    protected IliBillingManager initializeBilling() {
        return new IliBillingManager(this, null);
    }

	public IliBillingManager getBillingManager() {
		return billingManager;
	}
	
	/**
	 * Null until the background task started in onCreate has finished.
	 */
	public BadWordsSet getBadWords() {
		return badWords;
	}

	public NotificationTracker getNotificationTracker() {
		return notificationTracker;
	}

	public IliDispatcher getDispatcher(){
		return dispatcher;
	}
	
	public IliPreferencesManager getPreferencesManager(){
		return preferencesManager;
	}

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType){
        this.applicationType = applicationType;
    }

    public void setSplashScreen(SplashActivity splashScreen){
        this.splashActivity = new WeakReference<SplashActivity>(splashScreen);
    }

    public IliActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(IliActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Empty in this class. As a public, non-final method it can be overridden, and onCreate calls
     * it only when a stored app id exists.
     */
    public void fillDispatcher(String appId){}
    
	public Tree getCacheTree() {
        return cacheTree;
    }

    public void setCacheTree(Tree cacheTree) {
        Log.d(TAG, "Set allmenudata cache tree: " + cacheTree);

        this.cacheTree = cacheTree;
    }
    
    /**
     * Copies each String key of product.properties into shared preferences only when preferences
     * do not already hold that key. Values stored earlier are never overwritten, and values are
     * saved as strings through toString. allEntries is a snapshot taken once, before the loop.
     * Each put is committed synchronously. A missing asset prints the IOException and copies
     * nothing.
     */
    private void loadProperties(){
    	AssetManager assetManager = getAssets();
        try {
			InputStream in = assetManager.open("product.properties");
			IliProperties.getInstance().load(in);
			
			Map<String, ?> allEntries = preferencesManager.getSharedPreferences().getAll();
			for (Object ob : IliProperties.getInstance().keySet()) {
				if (ob != null && ob instanceof String){
					String key = (String)ob;
					Object value = IliProperties.getInstance().get(key);
					if(!allEntries.containsKey(key) && value != null){
						SharedPreferences.Editor editor = preferencesManager.getSharedPreferences().edit();
						editor.putString(key, IliProperties.getInstance().get(key).toString());
						editor.commit();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Only the first line of product.type is used. If the asset cannot be opened, the exception is
     * printed and applicationType keeps its previous value, null on a first start.
     */
    private void loadApplicationType() {
        AssetManager assetManager = getAssets();
        try {
            InputStream in = assetManager.open("product.type");
            Scanner scanner = new Scanner(in);
            applicationType = scanner.nextLine();
            scanner.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes without a listener and ignores the 15-second interval.
     */
    public void loadTree() {
        loadTree(null, true);
    }

    public Tree loadTreeFromDisk() {
        return Tree.readTree(getApplicationContext().getFilesDir());
    }

    /**
     * Rereads the tree from disk into cacheTree on every call. It also stores dir in a field,
     * because showLocationDialog later passes that field to fetchTreeAndSettings.
     */
    public void loadTree(TreeLoaded treeUser, boolean overrideTimeCheck) {

        dir = getApplicationContext().getFilesDir();

        cacheTree = Tree.readTree(dir);

        String locationId = preferencesManager.getLocationId();

        if(locationId != null && !locationId.isEmpty()){
            long now = System.currentTimeMillis();

            // Example: lastUpdateTime is 100000 and now is 110000. The difference of 10000 is not
            // above 15000, so nothing is fetched and treeUser is never called back. At now =
            // 116000 the check passes.
            if(overrideTimeCheck || (now - lastUpdateTime) > (1000 * timeCheckIntervalLimit)){
                Log.d(TAG, "allmenudata overrideTimeCheck=" + overrideTimeCheck + " lastUpdateTime="
                        + lastUpdateTime + " timeCheckIntervalLimit=" + timeCheckIntervalLimit
                        + " now=" + now);

                fetchTreeAndSettings(locationId, dir, treeUser);
            }
        } else {
            // With no saved location, the locations list must be fetched first. The task's result
            // then selects a location and starts the tree fetch.
            new FetchLocationsTask(cacheTree != null, dir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Does nothing when no listener has been set through setConnectionListener.
     */
    public void triggerConnectionChange(boolean state){
        if(onConnectionChange != null){
            onConnectionChange.onConnected(state);
        }
    }

    public void setConnectionListener(OnConnectionChange listener){
        this.onConnectionChange = listener;
    }

    /**
     * Clears both the in-memory tree and its file in the files directory, so the next
     * loadTreeFromDisk finds nothing.
     */
    public void deleteCacheTree(){
        Log.d(TAG, "Deleting allmenudata cache tree...");

        cacheTree = null;
        File filesDir = getApplicationContext().getFilesDir();
        if(Tree.checkExists(filesDir)){
            Tree.deleteFile(filesDir);
        }
    }

    /**
     * Clears session and cached tree, logs out of Facebook, then restarts at the dispatcher's
     * splash class. NEW_TASK with CLEAR_TASK makes the splash the root of a fresh task and
     * finishes the activities that were in it. The calling activity is also finished explicitly.
     */
    public void logoutAndClearCache(Activity activity) {
        getPreferencesManager().clearSession();
        deleteCacheTree();

        // LoginManager is only touched when the Facebook SDK reports that it is initialized.
        if (FacebookSdk.isInitialized()) {
            LoginManager instance = LoginManager.getInstance();

            if (instance != null) {
                instance.logOut();
            }
        }

        // In pinned mode the app id, its location and the language are also cleared, so the next
        // start has to choose them again.
        if(getPreferencesManager().getPinApp()){
            getPreferencesManager().setAppId(null);
            getPreferencesManager().saveLocationId(null);
            getPreferencesManager().setLanguageCode(null);
        }

        Intent intent = new Intent();
        intent.setClass(activity, getDispatcher().getSplashActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();

        logoutFromPubnub();
    }

    /**
     * Same steps as the Activity variant, but no activity is finished. A null context skips the
     * navigation while still clearing the session, the cache and the PubNub client.
     */
    public void logoutAndClearCache(Context context) {
        getPreferencesManager().clearSession();
        deleteCacheTree();

        if (FacebookSdk.isInitialized()) {
            LoginManager instance = LoginManager.getInstance();

            if (instance != null) {
                instance.logOut();
            }
        }

        if(getPreferencesManager().getPinApp()){
            getPreferencesManager().setAppId(null);
            getPreferencesManager().saveLocationId(null);
            getPreferencesManager().setLanguageCode(null);
        }

        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, getDispatcher().getSplashActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        logoutFromPubnub();
    }

    /**
     * BIND_AUTO_CREATE starts PubnubService if it is not running. The connection below destroys
     * the PubNub instance and then unbinds itself.
     */
    private void logoutFromPubnub() {
        Intent intent = new Intent(this, PubnubService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Relies on PubnubService returning a binder that is a PubnubClient.
            PubnubClient pubnubService = (PubnubClient) service;
            pubnubService.destroyPubnubInstance();

            // Unbinding right away keeps the binding to this single call, so the application does
            // not stay bound to the service.
            unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: Disconnected pubnub service");
        }
    };

    private String extractLog() {
        String result = null;
        try {

            getPackageManager();
            String logCatCmd;
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                logCatCmd = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
            } else {
                logCatCmd = "logcat -d -v time";
            }
            Process localProcess = Runtime.getRuntime().exec(logCatCmd);

            java.util.Scanner sc = new java.util.Scanner(localProcess.getInputStream());
            String line = "";
            while (sc.hasNext()) {

                line += (sc.nextLine() + "\n");

            }
            result = line;
        } catch (IOException e) {

        }
        return result;
    }

    public RequestMethods getIliRequester(){
        return iliRequester;
    }

    protected RequestMethods initializeWebRequester(){
        return dispatcher.getIliWebRequester();
    }

    /**
     * Lets the visible activity decide whether to lock the app, and marks the WebView cache as
     * expired every time the app returns to the foreground.
     */
    @Override
    public void onBecameForeground() {

        Log.d(TAG, "became forground");
        if(currentActivity != null){
            currentActivity.checkIfShouldLockApp();
        }
        getInstance().getPreferencesManager().setIsWebViewCacheExpired(true);
    }

    @Override
    public void onBecameBackground() {

        Log.d(TAG, "became background");
    }


    /**
     * Requires returnedLocations to be set. The names array is sized before sorting, so the fill
     * loop relies on getSortedLocations returning as many entries as it was given. Without a last
     * known location the server's order is kept.
     */
    public void showLocationDialog(final SplashActivity activity) {
        String[] locationNames = new String[returnedLocations.size()];

        android.location.Location lastLocation = activity.getLastKnownLocation();

        if(lastLocation != null){
            locationSorter = new LocationSorter(lastLocation, returnedLocations);
            returnedLocations = locationSorter.getSortedLocations();
        }

        for (int i = 0; i < locationNames.length; i++) {
            locationNames[i] = returnedLocations.get(i).getName();
        }

        AlertDialog.Builder locationPickerBuilder = new AlertDialog.Builder(activity, R.style.AppSpecializedDialogs);
        locationPickerBuilder.setTitle(getString(R.string.pick_a_location));
        // The tapped index refers to returnedLocations as sorted above, the same order the names
        // were built in. The handler saves that location's id and starts the fetch with the splash
        // activity as listener.
        locationPickerBuilder.setItems(locationNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferencesManager.saveLocationId(returnedLocations.get(which).get_id());
                fetchTreeAndSettings(returnedLocations.get(which).get_id(), dir, activity);
            }
        });
        // The user cannot leave the dialog by back press or by touching outside it; a location has
        // to be chosen.
        locationPickerBuilder.setCancelable(false);
        AlertDialog locationPicker = locationPickerBuilder.show();

        locationPicker.setCanceledOnTouchOutside(false);
    }
    
    private void sortLocationsByDistance(android.location.Location location){

        List<Location> locationsWithCoordinates = new ArrayList<Location>();
        List<Location> locationsWithoutCoordinates = new ArrayList<Location>();
        
        for (Location aLocation : returnedLocations) {
			if(aLocation.getLongitude() == null || aLocation.getLatitude() == null){
				locationsWithoutCoordinates.add(aLocation);
			} else {
				locationsWithCoordinates.add(aLocation);
			}
		}

        if(location != null){
            Location currentLocation = new Location();
            currentLocation.setLatitude(location.getLatitude());
            currentLocation.setLongitude(location.getLongitude());
            
            for (Location aLocation : locationsWithCoordinates) {
				Log.d(TAG, "Before sort: " + aLocation.getName());
			}
            
            if(locationsWithCoordinates.size() > 0){
            	Collections.sort(locationsWithCoordinates, new LocationSortingComparator(currentLocation));
            }
            
            for (Location aLocation : locationsWithCoordinates) {
				Log.d(TAG, "After sort: " + aLocation.getName());
			}
            
            returnedLocations = new ArrayList<Location>();
            
            for (int i = 0; i < locationsWithCoordinates.size(); i++) {
            	returnedLocations.add(locationsWithCoordinates.get(i));
            }
            
            for (int i = 0; i < locationsWithoutCoordinates.size(); i++) {
            	returnedLocations.add(locationsWithoutCoordinates.get(i));
            }
        }
    }

    /**
     * Fires the settings, tree and badge requests one after another without waiting for any of
     * them. The listener is read back from the weak reference at once and passed on, so the tree
     * callback holds it until it runs.
     */
    private void fetchTreeAndSettings(String locationId, File dir, TreeLoaded treeUser) {
        this.treeUser = new WeakReference<TreeLoaded>(treeUser);

        fetchSettings();
        fetchTree(locationId, dir, this.treeUser.get());
        listBadges();
    }

    /**
     * On success the fetched settings replace the field. On a common error, the cached tree's
     * settings are used if there are any; otherwise settings keeps whatever it held before.
     */
    private void fetchSettings() {
        getIliRequester().loadSettings(new NetworkResponseHandler<Settings>() {
            @Override
            public void onRequestAddedToQueue(int requestId) {

            }

            @Override
            public void onSuccess(Settings result) {
                settings = result;
            }

            @Override
            public void handleCommonErrorBehaviour() {
                IliApplication iliApplication = IliApplication.getInstance();

                tempCacheTree = iliApplication.getCacheTree();

                if (tempCacheTree != null && tempCacheTree.getSettings() != null) {
                    settings = iliApplication.getCacheTree().getSettings();
                }
            }
        });
    }

    /**
     * Only a successful response continues to the profile step. Errors end the refresh here, so
     * the listener is not called and lastUpdateTime is not updated.
     */
    private void fetchTree(String locationId, final File dir, final TreeLoaded treeUser) {
        getIliRequester().getAllData(locationId, new NetworkResponseHandler<Tree>() {
            @Override
            public void onRequestAddedToQueue(int requestId) {

            }

            @Override
            public void onSuccess(Tree result) {
                tempCacheTree = result;

                loadTempProfileBase(dir, treeUser);
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }
        });
    }

    /**
     * The timestamp is set after the listener returns. If onTreeLoaded throws, the exception is
     * logged and lastUpdateTime keeps its old value, so the next time-checked loadTree fetches
     * again.
     */
    private void handleTreeLoaded(TreeLoaded treeUser) {
        try {
            if (treeUser != null) {
                treeUser.onTreeLoaded();
            } else {
                Log.d(TAG, "Tree loaded, but treeUser weak reference is gone.");
            }

            lastUpdateTime = System.currentTimeMillis();
            Log.d(TAG, "allmenudata last update time updated: " + lastUpdateTime);
        } catch (Exception e) {
            Log.e("EXCEPTION TREE", "in creating tree", e);
        }
    }

    /**
     * The tree is saved and handed to the listener from the profile callback; when the app needs
     * no profile, the fetched tree keeps its own profile and is saved and handed over at once.
     */
    private void loadTempProfileBase(final File dir, final TreeLoaded treeUser) {
        // When a profile is needed, the tree is saved only from the profile callbacks below, so
        // nothing is saved until that request answers.
        if (getInstance().getPreferencesManager().getAppNeedsProfile()) {
            getIliRequester().tempGetProfileBase(new NetworkResponseHandler<Profile>() {
                @Override
                public void onRequestAddedToQueue(int requestId) {

                }

                @Override
                public void onSuccess(Profile result) {
                    profileFromAuthServer = result;

                    if (tempCacheTree != null) {
                        // Keeps the image URL from the tree's own profile, because the tree's
                        // profile is about to be replaced by the auth server's.
                        String imageUrl = tempCacheTree.getProfile().getImageURL();

                        if (profileFromAuthServer != null) {
                            profileFromAuthServer.setImageURL(imageUrl);
                        }

                        // A null result leaves the tree with a null profile.
                        tempCacheTree.setProfile(profileFromAuthServer);
                    }

                    if (tempCacheTree != null) {

                        // Uses the settings field as it stands when this callback runs. If the
                        // settings request has not succeeded by then, an empty Settings object is
                        // stored instead.
                        if (settings != null) {
                            tempCacheTree.setSettings(settings);
                        } else {
                            tempCacheTree.setSettings(new Settings());
                        }

                        try {
                            // Failures here are logged and do not stop the tree from being saved
                            // and cached.
                            loadNumberOfViewsOnSquares(tempCacheTree);
                        } catch (Exception e) {
                            Log.e("error", TAG, e);
                        }

                        tempCacheTree.saveTree(dir);
                        getInstance().setCacheTree(tempCacheTree);
                    }

                    // Called even when tempCacheTree is null, so the listener always hears back
                    // after a successful profile response.
                    handleTreeLoaded(treeUser);
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error) {
                    super.onServerFailed(error);

                    // The server's error message is shown as a long toast on the application
                    // context.
                    showErrorToast(error.getMessage(IliApplication.this));
                    // the splash still needs the tree's answer to act on a refused session
                    handleTreeLoaded(treeUser);
                }

                @Override
                public void handleCommonErrorBehaviour() {

                }
            });
        } else {
            // Without a profile request, the fetched tree keeps its own profile and gets the
            // current settings or an empty Settings object.
            tempCacheTree.setSettings(settings != null ? settings : new Settings());
            tempCacheTree.saveTree(dir);
            getInstance().setCacheTree(tempCacheTree);
            handleTreeLoaded(treeUser);
        }
    }

    /**
     * Empty in this class. It is public and declared to throw IOException, and its only caller
     * here logs any exception and carries on.
     */
    public void loadNumberOfViewsOnSquares(final Tree tempCacheTree) throws IOException{

    }

    private void listBadges() {
        getIliRequester().listBadges(new NetworkResponseHandler<List<NotificationEntry>>() {
            @Override
            public void onRequestAddedToQueue(int requestId) {

            }

            @Override
            public void onSuccess(List<NotificationEntry> notificationEntries) {
                // Errors are ignored, so the tracker keeps its previous map when the badge request
                // fails.
                notificationTracker.createNotificationMap(notificationEntries);
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }
        });
    }

    private void showErrorToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the location list off the main thread. It then saves the geofence-capable locations
     * and decides, through the splash activity, how a location gets chosen.
     */
    private class FetchLocationsTask extends AsyncTask<Void, Void, List<Location>>{
        private boolean update;
        private File dir;

        public FetchLocationsTask(boolean update, File dir) {
            this.update = update;
            this.dir = dir;
        }

        @Override
        protected List<Location> doInBackground(Void... params) {
            List<Location> locations = null;

            try {
                RequestMethods iliRequester = getInstance().getIliRequester();

                // A blocking call, which is why it runs in doInBackground. Any exception leaves
                // locations null, and onPostExecute treats that as a failed connection.
                locations = iliRequester.getLocations().getLocations();
            } catch (Exception ignored) {}

            return locations;
        }

        @Override
        protected void onPostExecute(List<Location> locations) {
            // Returns without doing anything if the splash activity has already been collected.
            final SplashActivity activity = splashActivity.get();
            
            Log.d(TAG, "Getting weak reference activity");
            if(activity == null){
            	return;
            }
            
            // Geofences need latitude, longitude and radius. Entries missing any of them are
            // removed from a copy so that the iteration is not disturbed. Example: of three
            // locations, one has no radius, so two are saved. If none qualify, nothing is saved.
            if (locations != null) {
                List<Location> temp = new ArrayList<Location>(locations);
                for (Location location : locations) {
                    if((location.getLongitude() == null || location.getLatitude() == null) || location.getRadius() == null){
                        temp.remove(location);
                    }
                }

                if(temp.size() > 0){
                    Locations locationsObj = new Locations();
                    locationsObj.setLocations(temp);
                    preferencesManager.saveGeoFencesLocations(locationsObj);
                    Log.d("application", "Saved locations for geofences in preferences");
                }
            }

            // A null list means the request threw; the splash shows its no-connection bar, whose
            // Retry starts the task again.
            if (locations == null) {
                Log.e("Locations", "Null Locations");

                activity.showSnackBar(true);
            } else if(locations.size() == 1) {
                Log.e("size of location", locations.size() + "");

                preferencesManager.saveLocationId(locations.get(0).get_id());

                fetchTreeAndSettings(locations.get(0).get_id(), dir, activity);

            } else {
            	returnedLocations = locations;
            	
            	 // With location permission, the current user location is set before the dialog is
            	 // shown, so the picker can be sorted by distance.
            	 if(activity.locationTracker.checkPermission()){
                     activity.setCurrentUserLocation(activity.locationTracker.getLastKnownLocation());
                     
                     showLocationDialog(activity);
                     
                 } else {
                     // On the first run without permission, no dialog is shown and the flag is
                     // cleared. A later run of this task then goes straight to the picker.
                     if(shouldRequestPermissionAgain){
                         shouldRequestPermissionAgain = false;
                         activity.setCurrentUserLocation(activity.locationTracker.getLastKnownLocation());
                     } else {
                         showLocationDialog(activity);
                     }
                 }
            }
        }
    }

    /**
     * Appends this package's name, version code and version name to the JVM's http.agent property,
     * giving "<existing agent> <package>/<versionCode> (<versionName>)". Any failure is logged and
     * leaves the property unchanged.
     */
    private void setUserAgent(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            String packageName = pInfo.packageName;
            int versionCode = pInfo.versionCode;

            String newUserAgent = System.getProperty(httpAgentKey) + " " + packageName + "/" + versionCode + " (" + versionName +")";

            System.setProperty(httpAgentKey, newUserAgent);
        } catch (Exception exc) {
            Log.e(TAG, "error setting costum user agent", exc);
        }
    }

    public BalanceConfig getBalanceConfig() {
        return balanceConfig;
    }

    /**
     * A cached config is handed over immediately only when there is a user to receive it. With a
     * null user the config is fetched and cached anyway, even if one is already held, without any
     * callback.
     */
    public void loadBalanceConfiguration(BalanceConfigUser user) {
        if(balanceConfig != null && user != null){
            user.onConfigReady(balanceConfig);
        } else {
            fetchBalanceConfigFromServer(user);
        }
    }

    /**
     * After this call the next loadBalanceConfiguration has to fetch from the server.
     */
    public void deleteConfiguration() {
    	balanceConfig = null;
    }

    /**
     * On success the config is cached for later calls and passed to the user. A server failure is
     * logged. On a common error the user receives null.
     */
    private void fetchBalanceConfigFromServer(final BalanceConfigUser user) {
        IliApplication app = IliApplication.getInstance();

        RequestMethods iliRequester = app.getIliRequester();
        iliRequester.getBalanceConfig(new NetworkResponseHandler<BalanceConfig>() {
            @Override
            public void onRequestAddedToQueue(int requestId) { }

            @Override
            public void onSuccess(BalanceConfig config) {
                balanceConfig = config;
                if(user != null){
                    user.onConfigReady(config);
                }
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
            	super.onServerFailed(error);
                Log.e(TAG, "FetchBalanceConfig server error: " + error.getMessage(IliApplication.this));
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // Every user handles a null config, e.g. the balance screen closes its loading dialog.
                if (user != null) {
                    user.onConfigReady(null);
                }
            }
        });
    }
}
