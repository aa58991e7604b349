/*
 * Shows one tile's web page in a WebView and connects that page to native app features. The Tile
 * comes from the Node in the fragment arguments or from setNode, and onCreateView sets up the
 * WebView, its clients, a JavaScript bridge and an auth cookie before the page loads on view
 * restore or on focus. Every intercepted navigation goes through the static attemptUrlOpen, which
 * returns a URL for the WebView to load or handles the link through an Intent and returns null; it
 * starts activities only while the tile is in view. Image picks, QR scans and votes finish
 * asynchronously, and their results go back to the page as JavaScript run on the UI thread.
 * Geolocation is granted only to trusted origins, and prompts waiting for the runtime permission
 * are held in originCallbacks.
 */
package com.zalsatix.eventbrowser.tiledetail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonNull;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.livestream.InAppStreamingActivity;
import com.zalsatix.eventbrowser.utils.IliSchemePackageNameMapping;
import com.zalsatix.eventbrowser.utils.RuntimePermissionsUtil;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.network.CreditsNetworkResponseHandler;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.IliAlertDialogUtils;
import com.zalsatix.utils.IliBitmapUtils;
import com.zalsatix.utils.IliHelperMethods;
import com.zalsatix.utils.IliProperties;
import com.zalsatix.utils.QRCodeScannerActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;

public class TileFragment extends IliFragment implements TileOnActivityResult,RuntimePermissionsUtil.PermissionActions {

    /**
     * Bundle key for the Serializable Node that onCreate reads; startNewLiveStream also uses it to
     * pass a Node to the live stream activity.
     */
    public static final String INTENT_NODE = "node";
    /**
     * Extra keys that carry the page's JavaScript callback names into the QR scanner Intent;
     * onActivityResult reads them back from the result Intent's extras.
     */
    public static final String QR_SUCCESS_CALLBACK = "successFunctionName";
    public static final String QR_ERROR_CALLBACK = "errorFunctionName";
    /**
     * Request code passed to startActivityForResult in readQRCode and matched in onActivityResult.
     */
    public static final int QR_REQUEST_CODE = 213;
    /**
     * Request code for the runtime location permission, matched in permissionGranted and
     * permissionBlocked.
     */
    public static final int WEBVIEW_LOCATION_PERMISSION = 63;
    
    private static final String TAG = TileFragment.class.getName();
    
    /**
     * Page scripts reach IliJavascriptInterface under this global name, for example
     * iliInterface.uploadImage(id).
     */
    private static final String JAVASCRIPT_INTERFACE_NAME = "iliInterface";
    
    /**
     * parseUrl compares these against the text from the last dot of the URL, so a match needs the
     * URL to end exactly with one of them or with one followed by '#'. The comparison is
     * case-sensitive.
     */
    private static final String[] GOOGLE_DOCS_EXTENSIONS = new String[] { ".pdf", ".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pages", ".ai", ".psd", ".tiff", ".dxf", ".svg", ".eps", ".ps", ".ttf", ".xps", ".zip", ".rar" };

    private IliWebChromeClient iliWebChromeClient;
    private IliWebClient iliWebClient;

    private Tile tile;
    private WebView webView;
    private View progressBar;
    private String imageId;
    /**
     * Starts true in onCreate so the first focus loads the tile link; onTileFocused clears it
     * after that load.
     */
    private boolean needsRefresh;
    private boolean isCacheExpired;

    private View extraView;
    private FrameLayout.LayoutParams extraViewLayoutParams;
    /**
     * Holds a link caught while the tile was hidden, so the next focus replays it; this takes
     * priority over needsRefresh.
     */
    private String nextUrlWhenInView;
    /**
     * Controls whether attemptUrlOpen may start activities or show toasts; onTileFocused and
     * setUserVisibleHint keep it updated.
     */
    private boolean isInView = false;
    /**
     * Geolocation callbacks waiting for the OS permission, keyed by origin; a second prompt from
     * the same origin replaces the earlier callback.
     */
    private HashMap<String, GeolocationPermissions.Callback> originCallbacks = new HashMap<>();

    /**
     * Read from the arguments and may be null; a form submission increments it and returns it in
     * the result Intent.
     */
    private Integer settingIndex = null;

    @Override
    public void setNode(Node node) {
        // The cast assumes the node's model is a Tile.
        Tile newTile = (Tile) node.getModel();
        // Separator is '&' when the link already has a query and '?' otherwise, so a link ending
        // in "/a" becomes "/a?_dt=" plus the current milliseconds. Under LOAD_CACHE_ELSE_NETWORK
        // the changed URL will not match a cached entry.
        String dt = (newTile.getLinkTo().contains("?") ? "&" : "?") + "_dt=" + System.currentTimeMillis();
        // Reloads only when a view exists and the link changed; the old tile is still in the field
        // here, so the comparison uses the previous link. The stored tile keeps the link without
        // the timestamp.
        if (webView != null && !tile.getLinkTo().equals(newTile.getLinkTo())) {
            webView.loadUrl(newTile.getLinkTo() + dt);
        }
        Log.i(TAG, newTile.getLinkTo() + dt);
        tile = newTile;
        this.node = node;
    }

    /**
     * Has effect only if called before onCreateView, which adds the view to the main frame.
     */
    public void setExtraView(View extraView, FrameLayout.LayoutParams extraViewLayoutParams) {
        this.extraView = extraView;
        this.extraViewLayoutParams = extraViewLayoutParams;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The arguments must hold the node; a missing "settingIndex" gives null, which the cast
        // accepts.
        node = (Node) getArguments().getSerializable(INTENT_NODE);
        tile = (Tile) node.getModel();
        iliWebClient = new IliWebClient();
        iliWebChromeClient = new IliWebChromeClient();
        needsRefresh = true;
        settingIndex = (Integer)getArguments().getSerializable("settingIndex");
        // Registers the handler so that back navigation first steps back through the WebView
        // history before the activity handles it.
        if (getActivity() != null){
        	((IliActivity)getActivity()).setBackHandler(getBackHandler());
        }
        // Read once per fragment; onCreateView clears the WebView cache folder while this is true.
        isCacheExpired = IliApplication.getInstance().getPreferencesManager().getIsWebViewCacheExpired();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tile_detail, container, false);

        webView = (WebView) view.findViewById(R.id.tile_detail);
        progressBar = (View) view.findViewById(R.id.progress);

        WebSettings webSettings = webView.getSettings();
        
        // Pinch zoom is enabled but the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, http sub-resources are never loaded into an https page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setAppCacheMaxSize(200 * 1024 * 1024); // 200MB
        webSettings.setAppCachePath(IliApplication.getInstance().getBaseContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        // Media may autoplay without a user tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Before KitKat the WebView needs explicit paths for its databases and geolocation store,
        // and both use the app's private "webview-databases" directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final File geolocationDatabasePath = getContext().getDir("webview-databases", Context.MODE_PRIVATE);
            webSettings.setDatabasePath(geolocationDatabasePath.getPath());
            webSettings.setGeolocationDatabasePath(geolocationDatabasePath.getPath());
        }

        // Needed so that window.open and target=_blank reach onCreateWindow instead of loading in
        // place.
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(iliWebChromeClient);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Cached copies are used whenever present, even stale ones; only a fresh network fetch
        // follows a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Added before any load so the bridge exists for the first page.
        webView.addJavascriptInterface(new IliJavascriptInterface(), JAVASCRIPT_INTERFACE_NAME);
        webView.setWebViewClient(iliWebClient);

        if(isCacheExpired){
            // The expiry flag is reset only when the clear reports success, so a failed clear is
            // tried again on the next view creation.
            if(IliHelperMethods.clearFolderRecursively(getActivity().getCacheDir().getAbsolutePath() + "/org.chromium.android_webview", 10, false)){
                IliApplication.getInstance().getPreferencesManager().setIsWebViewCacheExpired(false);
                isCacheExpired = false;
            }
        }

        String token = IliApplication.getInstance().getPreferencesManager().getToken();
        String authUrl = IliProperties.getInstance().getAuthServerUrl();

        String host = "";

        // If the auth server URL is malformed, the exception is printed and host keeps its initial
        // value.
        try {
            host = new URL(authUrl).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, this WebView also accepts cookies set by third-party content.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // OkHttp's Cookie.toString renders a Set-Cookie style string with the domain, secure and
        // httponly attributes, which CookieManager stores for the host.
        Cookie cookieToPut = new Cookie.Builder().domain(host).name("auth_token").value(token).secure().httpOnly().build();

        cookieManager.setCookie(host, cookieToPut.toString());

        FrameLayout frame = (FrameLayout) view.findViewById(R.id.main_content);
        // A View can have only one parent, and adding one that is still attached throws
        // IllegalStateException, so the extra view is first detached from any earlier layout.
        if (extraView != null) {
            if (extraView.getParent() != null) {
                ((ViewGroup) extraView.getParent()).removeView(extraView);
            }
            frame.addView(extraView, extraViewLayoutParams);
        }

        onViewCreatedEnd(container, savedInstanceState);

        return view;
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        // The tile link is loaded here on every restore, including the first creation;
        // needsRefresh stays true, so the first onTileFocused loads it again. tel, mailto and
        // resolvable intent links return null and are launched only when isInView.
        webView.restoreState(savedInstanceState);
        Log.e("TILE", tile.getLinkTo());
        String url = attemptUrlOpen(getActivity(), tile.getLinkTo(), isInView);
        if (url != null) {
            webView.loadUrl(url);
        }

        super.onViewStateRestoredEnd(savedInstanceState);
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, and onResume
            // resumes them.
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the back/forward list so onViewStateRestored can rebuild it.
            webView.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }

        // Cleared so the back handler and other null checks stop using the destroyed WebView.
        webView = null;
        super.onDestroy();
    }

    /**
     * Called with the tile's focus state. On focus it loads, in order of priority, a deferred link
     * or the tile link once; otherwise it only logs. Example: a link caught while hidden is stored
     * in nextUrlWhenInView and then reopened here with isInView true, so an external app can now
     * be started.
     */
    public void onTileFocused(boolean focused) {
        isInView = focused;

        Log.e("TILE", "Focused "+focused);

        String url = null;
        if (focused && tile != null) {
            if (nextUrlWhenInView != null) {
                url = nextUrlWhenInView;
                nextUrlWhenInView = null;
            } else if (needsRefresh) {
                url = tile.getLinkTo();
                needsRefresh = false;
            }
            Log.e("TILE", "Focused tile=" + tile + " nextUrl=" + url);
            if (url == null) {
                return;
            }

            // A null result means the link was handled outside the WebView, so nothing is loaded.
            url = attemptUrlOpen(getActivity(), url, true);
            if (url != null) {
                webView.loadUrl(url);
            }
        } else {
            Log.e("TILE", "Focused tile=" + tile);
        }
    }

    /**
     * Routes document links to the Google Docs viewer by prefixing the viewer URL. Example:
     * "host/a.pdf" and "host/a.pdf#p2" are wrapped, but "host/a.pdf?x=1" is not, because
     * ".pdf?x=1" neither equals ".pdf" nor starts with ".pdf#". A URL with no path extension, such
     * as "host.com/page", gives ".com/page", which matches nothing and comes back unchanged.
     */
    private static String parseUrl(String url) {
        int fi = url.lastIndexOf(".");
        if (fi == -1) {
            // no file extension
            return url;
        }
        String file = url.substring(fi);
        for (String ex : GOOGLE_DOCS_EXTENSIONS) {
            if (file.equals(ex) || file.startsWith(ex + "#")) {
                url = "https://docs.google.com/viewer?url=" + url;
                break;
            }
        }
        return url;
    }

    /**
     * Handles page events for the main WebView; only navigation interception changes behaviour,
     * and the error callbacks just log.
     */
    private class IliWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Any failure while hiding the spinner is swallowed so a finished page never throws
            // out of this callback.
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "onReceivedError: request=" + request + " error=" + error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d(TAG, "onReceivedHttpError: request=" + request + " errorResponse=" + errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only logs; the superclass default cancels the load.
            super.onReceivedSslError(view, handler, error);
            Log.d(TAG, "onReceivedSslError: handler=" + handler + " error=" + error);
        }

        /**
         * Returning true stops the WebView from navigating by itself; instead the link is
         * rewritten or handed off by attemptUrlOpen and reloaded here with the spinner shown.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            try {
                Uri uri = Uri.parse(urlNewString);

                if ("ili".equals(uri.getScheme())) {
                    if("formsubmit".equals(uri.getSchemeSpecificPart())){
                        Activity activity = getActivity();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("form", "submitted");
                        returnIntent.putExtra("url",urlNewString);
                        if(settingIndex != null){
                            // Increments the field in place and sends the new value, so an index
                            // of 2 becomes 3 in both the extra and the field.
                            returnIntent.putExtra("settingIndex", settingIndex = settingIndex + 1);
                        }
                        activity.setResult(Activity.RESULT_OK,returnIntent);
                        activity.finish();
                        return true;
                    } else {
                        Log.e(TAG, "Unsupported ili scheme url: " + uri);
                        // Returning false lets the WebView try to load the URL itself.
                        return false;
                    }
                }

                // Returns null when an app was launched, a toast shown, or, while hidden, nothing
                // was started; only the hidden case is saved for replay.
                String url = attemptUrlOpen(getActivity(), urlNewString, isInView);
                if (url != null) {
                    progressBar.setVisibility(View.VISIBLE);

                    webView.loadUrl(url);
                } else if (!isInView) {
                    // if we already are it will be too late
                    nextUrlWhenInView = urlNewString;
                }
                return true;

            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFound when trying to open URL: " + urlNewString, e);
            } catch (Exception e) {
                Log.e("Tile", "EX", e);
            }

            return false;
        }
    }

    /**
     * Handles geolocation prompts and new-window requests for the main WebView.
     */
    private class IliWebChromeClient extends WebChromeClient {

        /**
         * For a trusted origin without the OS permission, it requests the permission, denies the
         * page for now without remembering that, and stores the callback. permissionGranted later
         * calls this method again, which then takes the grant branch. For an untrusted origin the
         * callback is never invoked.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (originTrusted(origin)) {
                if (RuntimePermissionsUtil.shouldAskPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                    Log.d(TAG, "onGeolocationPermissionsShowPrompt : asking permission");
                    RuntimePermissionsUtil.askPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION", WEBVIEW_LOCATION_PERMISSION);
                    callback.invoke(origin, false, false);
                    originCallbacks.put(origin, callback);
                } else {
                    Log.d(TAG, "onGeolocationPermissionsShowPrompt: has location permission, invoking location callback");
                    /*Because the app has been already granted the location permission by the OS
                    *and the origin is trusted we grant it the geolocation API permission.
                    */
                    callback.invoke(origin, true, false);
                }
            } else {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt: origin is not trusted");
                /*The origin is not listed in the trusted origins of any settings,
                *that means we shall not make the origin page able to use the Location API
                */
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
            Log.d(TAG, "onGeolocationPermissionsHidePrompt");
            //The user has clicked on an element that called for Geolocation API permission and
            //the permission prompt appeared on the screen and then something else got clicked,
            //this method get called and the prompt gets hidden
        }

        /**
         * Shared across onCreateWindow calls; one hidden temporary WebView is reused until the
         * delayed task destroys it.
         */
        Handler mHandler;
        WebView mNewWebView;

        /**
         * Gives a new window a hidden WebView that is never attached; its first navigation is
         * opened outside the app and the WebView is destroyed shortly after. Returning true tells
         * the page that the window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d(TAG, "New window requested isDialog: " + isDialog + " isUserGesture: " + isUserGesture);
            if (mHandler == null) {
                mHandler = new Handler();
            }
            if (mNewWebView == null) {
                mNewWebView = new WebView(view.getContext());
                mNewWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                        try {
                            try {
                                Log.d(TAG, "New window; URL: " + url);
                                String tmpUrl = attemptUrlOpen(getActivity(), url, isInView);
                                // A non-null result is an http(s) or fallback URL, so it goes to
                                // an external viewer with ACTION_VIEW. tel, mailto and resolvable
                                // intents were already launched inside attemptUrlOpen.
                                if (tmpUrl != null && isInView) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(tmpUrl));
                                    startActivity(intent);
                                }
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "ActivityNotFound when trying to open URL: " + url, e);
                            }
                            return true;
                        } finally {
                            // Posted rather than run inline, so destruction happens 250 ms after
                            // this callback has returned.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Destroying the useless temporary webview");
                                    // Several navigations can each schedule a destroy; the first
                                    // one clears the field and the rest return here.
                                    if (mNewWebView == null) {
                                        return;
                                    }
                                    try {
                                        mNewWebView.destroy();
                                        mNewWebView = null;
                                    } catch (Exception e) {
                                        Log.e(TAG, "Oops, nothing to do here!", e);
                                    }
                                }
                            }, 250);
                        }
                    }
                });
            }

            // By the WebChromeClient contract, resultMsg.obj is the WebViewTransport, and sending
            // the message hands the new WebView back to the page.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mNewWebView);
            resultMsg.sendToTarget();
            return true;
        }

    }

    /**
     * Methods exposed to page JavaScript; the WebView calls them off the UI thread, which is why
     * openStream posts its UI work with runOnUiThread.
     */
    private class IliJavascriptInterface {

        @JavascriptInterface
        public void uploadImage(String id) {
            // Blocks only when the user is logged out and the app requires authentication;
            // otherwise the activity picks and uploads the image.
            if (!IliApplication.getInstance().getPreferencesManager().getLoggedIn() &&
                    IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication()) {
                showAuthDialog();
            } else {
                ((IliActivity) getActivity()).selectAndUploadImage(id, false);
            }
        }

        /**
         * Registers this fragment so the activity can deliver the picked file to
         * onActivityResult(String); the id is remembered as the target element for injection, and
         * that method unregisters the fragment afterwards.
         */
        @JavascriptInterface
        public void addImageToHtml(String id) {
            IliActivity tileRegister = (IliActivity) getActivity();
            tileRegister.register(TileFragment.this);
            tileRegister.selectAndInjectImage(id);
            imageId = id;
        }

        /**
         * Uses the same login gate as uploadImage before the activity picks and uploads a video.
         */
        @JavascriptInterface
        public void uploadVideo(String id) {
            if (!IliApplication.getInstance().getPreferencesManager().getLoggedIn() &&
                    IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication()) {
                showAuthDialog();
            } else {
                ((IliActivity) getActivity()).selectAndUploadVideo(id);
            }
        }

        @JavascriptInterface
        public void setCalender(String calendarData) {
            ((IliActivity) getActivity()).setCalendarEvent(calendarData);
        }

        /**
         * Parses the JSON with Gson into a LiveStream; if the activity does not implement
         * LiveStreamListener, the call does nothing.
         */
        @JavascriptInterface
        public void openStream(String liveStreamJson) {
            Log.e("liveStream", liveStreamJson);

            final Activity activity = getActivity();
            if (activity instanceof LiveStreamListener) {
                final LiveStream liveStream = IliApplication.gson().fromJson(liveStreamJson, LiveStream.class);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LiveStreamListener) activity).onClickStreamListener(liveStream);
                    }
                });
            }
        }

        /**
         * Sends a picture hit for pictureId.
         */
        @JavascriptInterface
        public void trackPictureView(String pictureId, String sliderId){
            sendMediaHit(pictureId, true);
        }

        /**
         * Starts by asking for a normal vote; voteForMedia later calls the page function with the
         * media id and the new vote count.
         */
        @JavascriptInterface
        public void vote(String mediaId, String callbackFunctionName) {
            Log.e("vote", mediaId);
            Log.e("vote", callbackFunctionName);

            voteForMedia(callbackFunctionName, mediaId, false);
        }

        /**
         * Opens the profile for logged-in users; otherwise shows a dialog that either goes to
         * login or closes the activity.
         */
        @JavascriptInterface
        public void require_update_profile() {
            if (IliApplication.getInstance().getPreferencesManager().getLoggedIn()) {
                openProfile();
            } else {
                showLogInRestrictionDialog();
            }
        }

        @JavascriptInterface
        public void openLinkInApp(String type, String id){

            // "menu" is looked up and linked as "page"; an id with no cached node shows a toast
            // instead.
            if ("menu".equals(type)){
                type = "page";
            }
            IliActivity activity = (IliActivity)getActivity();
            Node node = IliApplication.getInstance().getCacheTree().getNode(id, type);
            if (node == null){
                Toast.makeText(getContext(), getString(R.string.cannot_open_link), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = activity.getLinkedIntent(node, type);
            startActivity(intent);
        }

        /**
         * Asks for confirmation first; only the positive button logs out and clears the cache.
         */
        @JavascriptInterface
        public void requestLogout() {

            DialogInterface.OnClickListener logoutClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IliApplication.getInstance().logoutAndClearCache(getContext());
                }
            };

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logoutMessage)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            IliAlertDialogUtils.setPositiveButton(builder, logoutClick);

            builder.show();

        }

        /**
         * The callback names travel in the scanner Intent, and onActivityResult reads them back
         * from the result.
         */
        @JavascriptInterface
        public void readQRCode(String successFunctionName, String errorFunctionName){
            Intent qrCodeScanner = new Intent(getActivity(), QRCodeScannerActivity.class);
            qrCodeScanner.putExtra(QR_SUCCESS_CALLBACK, successFunctionName);
            qrCodeScanner.putExtra(QR_ERROR_CALLBACK, errorFunctionName);
            startActivityForResult(qrCodeScanner, QR_REQUEST_CODE);
        }

        @JavascriptInterface
        public void record(){
            Log.d(TAG, "records: record function called");
            IliActivity activity = (IliActivity)getActivity();
            // Starts recording only when the activity implements OnInAppLiveStream.
            if (activity instanceof InAppStreamingActivity.OnInAppLiveStream){
                ((InAppStreamingActivity.OnInAppLiveStream) activity).onStartRecordPressed();
            }
        }
    }

    /**
     * Returns the URL the WebView should load, or null when the link was handed off or cannot be
     * opened; activities and toasts happen only when isInView. Null or empty input returns null.
     * tel opens the dialer, mailto builds an ACTION_SEND, http(s) goes through parseUrl, and
     * intent: or other schemes resolve an Intent through the overload.
     */
    public static String attemptUrlOpen(Context context, String url, boolean isInView) throws ActivityNotFoundException {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("tel".equals(scheme)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            if (isInView)
                context.startActivity(intent);
            return null;
        }
        if ("mailto".equals(scheme)) {
            // Missing parts get defaults. Example: "mailto:x?subject=Hi" gives recipient "x",
            // subject "Hi", the default prompt text as the body and an empty cc.
            MailTo mt = MailTo.parse(url);

            String message = null;
            String subject = null;
            String email = null;
            String cc = null;
            if (mt.getBody() == null) {
                message = "Enter your Question, Enquiry or Feedback below:\n\n";
            } else
                message = mt.getBody();

            if (mt.getSubject() == null) {
                subject = "subject";
            } else
                subject = mt.getSubject();

            if (mt.getTo() == null) {
                email = "email address";
            } else
                email = mt.getTo();

            if (mt.getCc() == null) {
                cc = "";
            } else
                cc = mt.getCc();

            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("plain/text");
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mailIntent.putExtra(Intent.EXTRA_CC, cc);
            mailIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (isInView)
                context.startActivity(mailIntent);
            return null;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return parseUrl(url);
        } else if ("intent".equals(scheme)) {
            Intent intent;
            try {
                // URI_INTENT_SCHEME reads the action, package and extras encoded in an "intent:"
                // URL.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                Log.d(TAG, "Cannot parse intent URL: " + uri);
                return null;
            }
            restrictToBrowsable(intent);
            // The fallback is taken out of the Intent so the target app does not receive it; the
            // overload loads it only when no activity resolves.
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null) {
                intent.removeExtra("browser_fallback_url");
            }
            // No market fallback for intent: URLs; other custom schemes get one.
            return attemptUrlOpen(context, uri, intent, fallbackUrl, false, isInView);
        } else {
            Intent intent;
            try {
                intent = Intent.parseUri(url, 0);
            } catch (URISyntaxException ex) {
                Log.d(TAG, "Cannot parse intent URL: " + uri);
                return null;
            }
            restrictToBrowsable(intent);
            return attemptUrlOpen(context, uri, intent, null, true, isInView);
        }
    }

    /**
     * Adds the BROWSABLE category, so only activities that accept links can match, and drops any
     * explicit component and selector so resolution depends on the URI alone.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
    }

    /**
     * Tries, in order: a resolving activity, then the fallback URL returned through parseUrl, then
     * a store page for the package mapped from the scheme or named in the Intent, then a toast.
     * Each branch except the fallback returns null. When the tile is hidden, no activity starts
     * and the caller may save the URL for later.
     */
    public static String attemptUrlOpen(Context context, Uri uri, Intent intent, String fallbackUrl, boolean tryMarketFallback, boolean isInView) throws ActivityNotFoundException {
        ComponentName cn = intent.resolveActivity(context.getPackageManager());
        Log.w(TAG, "Trying to open URL: " + uri + " (intent: " + intent + ") (componentName: " + cn + ")");
        if (cn != null) {
            Log.d(TAG, "Starting activity: " + cn + " for intent URL: " + uri + " (intent: " + intent + ")");
            if (isInView) {
                context.startActivity(intent);
            }
            return null;
        }
        if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
            Log.d(TAG, "Loading fallback URL: " + fallbackUrl + " for intent URL: " + uri + " (intent: " + intent + ")");
            return parseUrl(fallbackUrl);
        }
        if (tryMarketFallback) {
            String packageName = IliSchemePackageNameMapping.getInstance().get(context, uri.getScheme());
            if (packageName == null || packageName.isEmpty()) {
                packageName = intent.getPackage();
            }
            if (packageName != null && !packageName.isEmpty()) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                if (isInView) {
                    context.startActivity(marketIntent);
                }
                return null;
            }
        }
        Log.d(TAG, "Cannot open intent URL: " + uri + " (intent: " + intent + ")");
        if (isInView) {
            Toast.makeText(context, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Keeps isInView in step with the pager visibility hint as well as onTileFocused.
        isInView = isVisibleToUser;
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission is passed on, so each request is expected to carry a single
        // permission.
        RuntimePermissionsUtil.receivedPermissionResult(getActivity(), requestCode, permissions[0], this);
    }

    /**
     * For location, each stored callback is taken out and replayed through the prompt handler,
     * which now grants trusted origins.
     */
    @Override
    public void permissionGranted(int permissionRequested) {
        switch (permissionRequested){
            case WEBVIEW_LOCATION_PERMISSION:
                for (String origin: originCallbacks.keySet()){
                    GeolocationPermissions.Callback callback = originCallbacks.remove(origin);
                    iliWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
                }
                break;
        }
    }

    @Override
    public void permissionDenied(int permissionRequested) {
    }

    /**
     * Only the location code produces a dialog; its OK button opens this app's system settings,
     * and Cancel does nothing.
     */
    @Override
    public void permissionBlocked(int permissionRequested) {
        DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener onOkClick = null;

        String message = null;
        switch (permissionRequested){
            case WEBVIEW_LOCATION_PERMISSION:
                message = getString(R.string.locationPermissionNeededMessage);
                onOkClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IliHelperMethods.goToThisAppSettings(getActivity());
                    }
                };
                break;
        }

        AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(getActivity());

        if(message != null && onOkClick != null) {
            settingsDialogBuilder
                    .setTitle(getString(R.string.permissionRequired))
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, onOkClick)
                    .setNegativeButton(R.string.cancel, onCancelClick)
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }

    private boolean originTrusted(String origin) {
        Tree cacheTree = IliApplication.getInstance().getCacheTree();
        if (cacheTree != null) {
            Set<String> trustedOrigins = cacheTree.getSettings().getTrustedOrigins();
            if (trustedOrigins.size() > 0 && trustedOrigins.contains(IliHelperMethods.removeLastSlash(origin))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Results with no data or no extras are ignored, so the page gets no callback then. A
     * cancellation also shows the returned message as a toast before calling the error function.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == QR_REQUEST_CODE){
            if(data != null && data.getExtras() != null){
                if(resultCode == Activity.RESULT_OK){
                    String message = data.getExtras().getString("qrResult");
                    String successFunctionName = data.getExtras().getString(QR_SUCCESS_CALLBACK);
                    qrCodeCallbackJavascript(successFunctionName, message);
                } else if(resultCode == Activity.RESULT_CANCELED){
                    String errorFunctionName = data.getExtras().getString(QR_ERROR_CALLBACK);
                    String errorMessage = data.getExtras().getString("qrResult");
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                    qrCodeCallbackJavascript(errorFunctionName, errorMessage);
                }
            }
        }
    }

    /**
     * A scan result that is a network URL is loaded straight into the WebView instead of being
     * passed to the callback.
     */
    private void qrCodeCallbackJavascript(final String callbackFunctionName, final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (URLUtil.isNetworkUrl(message)) {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.loadUrl(message);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(buildJavascriptQRCodeCallback(callbackFunctionName, message), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl(buildJavascriptQRCodeCallback(callbackFunctionName, message));
                }
            }
        });
    }

    // The scanned text is passed as an escaped string literal
    private String buildJavascriptQRCodeCallback(String callbackFunctionName, String message){
        // JSONObject.quote makes the scanned text a quoted and escaped JavaScript string; with
        // callback "onScan" and text a"b, KitKat and later get javascript:onScan("a\"b"). Older
        // versions wrap the call in a function and run it through loadUrl.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "javascript:(function() {"
                    + callbackFunctionName +"(" + JSONObject.quote(message) + ")})()";
        } else {
            return "javascript:" + callbackFunctionName +"(" + JSONObject.quote(message) + ")";
        }
    }

    /**
     * Cannot be cancelled, and both buttons finish the current activity; OK also opens
     * AuthenticationActivity first.
     */
    private void showLogInRestrictionDialog() {
        android.app.AlertDialog.Builder restrictDialogBuilder = new android.app.AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.actionRequired)
                .setMessage(R.string.needLogin)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), AuthenticationActivity.class));
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .setCancelable(false);

        restrictDialogBuilder.show();
    }

    private void openProfile() {
        // The profile screen class comes from the application's dispatcher.
        Intent profileIntent = new Intent(getContext(), IliApplication.getInstance().getDispatcher().getProfileActivityClass());

        startActivity(profileIntent);
    }

    /**
     * Sends a picture or video hit; every handler callback is empty, so the result does not affect
     * the page.
     */
    public void sendMediaHit(String mediaId, boolean isPicture) {
        if(isPicture){
            IliApplication.getInstance().getIliRequester().sendPictureHit(mediaId, new NetworkResponseHandler<JsonNull>() {
                @Override
                public void onRequestAddedToQueue(int requestNumber) {}

                @Override
                public void onSuccess(JsonNull response) {}

                @Override
                public void handleCommonErrorBehaviour() {}
            });
        } else {
            IliApplication.getInstance().getIliRequester().sendVideoHit(mediaId, new NetworkResponseHandler<JsonNull>() {
                @Override
                public void onRequestAddedToQueue(int requestNumber) {}

                @Override
                public void onSuccess(JsonNull response) {}

                @Override
                public void handleCommonErrorBehaviour() {}
            });
        }
    }

    /**
     * Has only a positive button, which opens the dispatcher's authentication activity without
     * finishing this one.
     */
    public void showAuthDialog(){
        android.app.AlertDialog.Builder authDialog = new android.app.AlertDialog.Builder(getActivity(), R.style.AppSpecializedDialogs);
        authDialog.setTitle(R.string.loginMessage);
        authDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent authenticationIntent = new Intent(getActivity(), IliApplication.getInstance().getDispatcher().getAuthenticationActivityClass());
                getActivity().startActivity(authenticationIntent);
            }
        });
        authDialog.show();
    }

    public IliActivity.OnBackHandler getBackHandler(){
        // Consumes back presses while the WebView has history; it returns false once the WebView
        // is destroyed or at its first page.
        return new IliActivity.OnBackHandler() {
            @Override
            public boolean onBackPressed() {
                if(webView != null && webView.canGoBack()){
                    webView.goBack();
                    return true;
                }
                return false;
            }
        };
    }

    public interface LiveStreamListener {

        void onClickStreamListener(final LiveStream stream);
    }

    /**
     * Builds a local node tree: a live stream node whose id is "tile" plus the tile id (tile 42
     * gives "tile42"), with one child tile node holding a copy of this tile, which is also its
     * single stream square. The tree is sent to the dispatcher's live stream activity.
     */
    public void startNewLiveStream(LiveStream liveStream){
        liveStream.set_id("tile"+tile.getId());
        liveStream.setStatic(true);
        Node localNode = new Node(liveStream.getId(), "liveStream", liveStream);
        Tile regTile = new Tile(tile);
        liveStream.setStreamSquare(new Square[]{new Square(regTile)});
        localNode.addChild(new Node(regTile.getId(), "tile", regTile));
        Intent intent = new Intent(getContext(), IliApplication.getInstance().getDispatcher().getLiveStreamActivityClass());
        intent.putExtra(INTENT_NODE, localNode);
        this.startActivity(intent);
    }

    /**
     * From KitKat it sets the element's src to a JPEG data URI; older versions set src to the raw
     * Base64 text inside a wrapped function.
     */
    public String buildJavascriptScriptForInjectingPicture(String imageId, String base64Image) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "javascript:(function() {" +
                    "document.getElementById(\"" + imageId + "\").src" +
                    "=" + "\"" + base64Image + " \"" + "})()";
        } else {
            return "javascript:document.getElementById('" + imageId + "')" +
                    ".src='data:image/jpeg;base64," + base64Image + "'";

        }
    }

    /**
     * Receives the picked image path, fixes its orientation, scales it down, encodes it and
     * injects it into the element remembered by addImageToHtml.
     */
    @Override
    public void onActivityResult(final String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int orientation = 0;
        try {
            orientation = IliBitmapUtils.findPhotoOrientation(path);
        } catch (IOException e) {
            Log.e("Tile", "onActivityResult", e);
        }
        Bitmap rotatedBitmap = IliBitmapUtils.rotateImage(bitmap, orientation);

        Bitmap scaledBitmap;
        // Two downscale steps. Example: 4000x3000 is over 2048, so it becomes 1000x750 and skips
        // the second step. 2000x1500 skips the first step and, being over 1024, is halved to
        // 1000x750.
        if (rotatedBitmap.getWidth() > 2048 || rotatedBitmap.getHeight() > 2048) {
            int newHeight = rotatedBitmap.getHeight() / 4;
            int newWidth = rotatedBitmap.getWidth() / 4;
            scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight,true);
        } else {
            scaledBitmap = rotatedBitmap;
        }

        if (scaledBitmap.getWidth() > 1024 || scaledBitmap.getHeight() > 1024) {
            int newHeight = scaledBitmap.getHeight() / 2;
            int newWidth = scaledBitmap.getWidth() / 2;
            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, newWidth, newHeight,true);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // NO_WRAP keeps the Base64 on one line so it can sit inside a single JavaScript string.
        final String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

        // The WebView is touched only on the UI thread; the unregister call below runs without
        // waiting for this injection.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    webView.evaluateJavascript(buildJavascriptScriptForInjectingPicture(imageId, encodedImage), new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {
                            Log.e("js", s);
                        }
                    });
                } else {
                    webView.loadUrl(buildJavascriptScriptForInjectingPicture(imageId, encodedImage));
                }
            }
        });

        ((TileRegister)getActivity()).unregister();
    }

    //region Voting

    private String buildJavascriptForVoteCallback(String callbackFunctionName, String mediaId, String result) {
        // Example: callback "cb", media "m1" and result "5" give javascript:cb("m1", "5") on
        // KitKat and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "javascript:(function() {"
                    + callbackFunctionName +"(\"" + mediaId + "\", \"" + result + "\")})()";
        } else {
            return "javascript:" + callbackFunctionName +"(\"" + mediaId + "\", \"" + result + "\")";
        }
    }

    /**
     * Runs the vote callback script on the UI thread, with evaluateJavascript from KitKat and
     * loadUrl before that.
     */
    private void voteCallbackJavascript(final String callbackFunctionName, final String mediaId, final String result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(buildJavascriptForVoteCallback(callbackFunctionName, mediaId, result), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.e("js", s);
                        }
                    });
                } else {
                    webView.loadUrl(buildJavascriptForVoteCallback(callbackFunctionName, mediaId, result));
                }
            }
        });
    }

    /**
     * Gson reads numbers in a raw Map as Double, so "votes" is read as a Number and cast to int.
     * If the response handler reports no free vote, acceptNoFreeVote retries the same media with
     * voteForFree set to true.
     */
    private void voteForMedia(final String callbackFunctionName, final String mediaId, Boolean voteForFree) {
        IliApplication.getInstance().getIliRequester().voteOnVideo(mediaId, voteForFree, new CreditsNetworkResponseHandler<CreditsResponse<Map>>(getContext()) {

            @Override
            public void onSuccess(CreditsResponse<Map> response) {
                int votes = ((Number) response.getData().get("votes")).intValue();

                handlePostExecute(callbackFunctionName, mediaId, votes);
            }

            @Override
            public void acceptNoFreeVote() {
                super.acceptNoFreeVote();
                voteForMedia(callbackFunctionName, mediaId, true);
            }
        });
    }

    private void handlePostExecute(String callbackFunctionName, String mediaId, int result) {
        // The vote count is passed to the page as a string.
        voteCallbackJavascript(callbackFunctionName, mediaId, "" + result );
    }

    //endregion
}
