/*
 * Builds and sends the app's HTTP calls to two backends: a content server whose base is mCmsURL,
 * and an account, counter, presence and credits server whose base is mAuthURL. Nearly every public
 * method reads the app id, login id, location id or language from the preferences manager. It
 * places them in path segments or JSON body fields, wraps everything in a CmsRequestFields or an
 * auth request fields object, and gives that to the shared requester initiator, which later passes
 * the parsed value to the handler. Anonymous subclasses override returnFromJson when the reply
 * needs reshaping, and several of them write tokens, tickets or ids back into preferences.
 * getLocations, uploadVideo and checkVimeoUpload instead do their HTTP work synchronously on the
 * calling thread.
 */
package com.zalsatix.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalsatix.billing.lib.Purchase;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.authentication.verification.VerificationFields;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.SmsBundle;
import com.zalsatix.eventbrowser.balance.SmsContent;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;
import com.zalsatix.eventbrowser.notifications.NotificationEntry;
import com.zalsatix.eventbrowser.notifications.NotificationHistoryItem;
import com.zalsatix.eventbrowser.notifications.NotificationNew;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicManifest;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.AccountState;
import com.zalsatix.model.AuthId;
import com.zalsatix.model.AuthRequest;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;
import com.zalsatix.model.PinId;
import com.zalsatix.model.Settings;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.AuthenticationPage;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;
import com.zalsatix.model.jsonobjects.BannedUserInfo;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.model.jsonobjects.InAppStreamDetails;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.model.top_giver.TopPeople;
import com.zalsatix.network.requestFields.AuthRequestFields;
import com.zalsatix.network.requestFields.CmsRequestFields;
import com.zalsatix.network.requestFields.CreditsAuthRequestFields;
import com.zalsatix.network.requestFields.SimpleAuthRequestFields;
import com.zalsatix.network.requestFields.SimpleCreditsAuthRequestFields;
import com.zalsatix.utils.IliBitmapUtils;
import com.zalsatix.utils.IliProperties;
import com.zalsatix.utils.vimeo.UploadTicket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Turns each RequestMethods call into a request description. The instance holds no per-request
 * state, only the two base URLs set in the constructor, so one instance can serve many calls. The
 * returnFromJson hooks defined inside methods run later, when the response arrives. Those hooks
 * that read preferences see the values current at that moment, not at call time.
 */
public class IliWebRequester implements RequestMethods {

    /**
     * The log tag is the fully qualified class name from Class.getName(). Several log calls below
     * use ad hoc tags instead.
     */
    private static final String TAG = IliWebRequester.class.getName();

    /**
     * Base of the content server, read from IliProperties and ending in "/" once the constructor
     * has run. The tile lists, notifications, image uploads, getLocations and the livestream
     * lookups are built on it.
     */
    protected String mCmsURL;

    /**
     * Base of the server for sign-up, login, verification, counters, presence tracking and
     * credits. It also ends in "/" after construction. checkVerification is built on this base
     * even though it sends a CmsRequestFields.
     */
    protected String mAuthURL;

    /**
     * Prefix for form-encoded bodies. getBannedUserInfo, removeProfilePicture,
     * registerNotifications and uploadVideoInformationToIliServer send KEY followed by the
     * URL-encoded JSON, so the server gets one form field whose value is the JSON text.
     * sendSocialMediaAuth does not use it and nests "form_data" inside a JSON body instead.
     */
    private final String KEY = "form_data=";

    /**
     * Each create call returns a new requester. Its constructor re-reads both base URLs from
     * IliProperties, so property values set before create are picked up.
     */
    public static class IliWebRequesterFactory {
        public RequestMethods create() {
            return new IliWebRequester();
        }
    }

    /**
     * Reads both base URLs once. A null URL from the properties makes endsWith throw here, so the
     * properties must be loaded before the first instance is made. A slash is appended only when
     * missing: "host/api" becomes "host/api/" and "host/api/" is left as it is, never gaining a
     * second slash.
     */
    public IliWebRequester() {
        final IliProperties iliProperties = IliProperties.getInstance();
        mCmsURL = iliProperties.getCmsServerUrl();
        mAuthURL = iliProperties.getAuthServerUrl();
        if (!mCmsURL.endsWith("/")) {
            mCmsURL += "/";
        }

        if (!mAuthURL.endsWith("/")) {
            mAuthURL += "/";
        }
    }

    @Override
    public synchronized void cancelRequest(final int requestId) {
        // Cancellation is handed by id to the shared initiator. The synchronized modifier holds
        // this instance's monitor, which serializes concurrent cancel calls made through the same
        // requester.
        IliRequestGenerator.getInstance().getRequesterInitiator().cancelRequest(requestId);
    }

    @Override
    public void getAllData(final String lastUpdate, final NetworkResponseHandler<Tree> responseHandler) {
        // appendEncodedPath inserts segments without percent-encoding them, so an id or lastUpdate
        // value containing "/" or "?" changes the URL's shape instead of being escaped. Query
        // values go through appendQueryParameter and are encoded. The "dt" parameter carries the
        // current time in milliseconds, which gives every call a distinct URL.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("allmenudata")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendEncodedPath(lastUpdate)
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .appendQueryParameter("dt", "" + System.currentTimeMillis()).build().toString();
        // Logs the full URL at error level, app and login ids included, on each call.
        Log.e("allmenudata", url);
        // The TypeToken names Tree, but returnFromJson below overrides the default mapping, so
        // Gson never builds the Tree. The raw response text goes to the Tree constructor instead.
        final CmsRequestFields<Tree> cmsRequestFields = new CmsRequestFields<Tree>(
                NetworkMethodTypes.GET, url, null, null,
                new TypeToken<Tree>() {
                }.getType(),
                IliRequestTags.GET_ALL_DATA) {
            @Override
            public Tree returnFromJson(final Gson gson, final String json) {
                // Tree parses the JSON text itself, so a parse failure surfaces from this hook
                // rather than from Gson.
                return new Tree(json);
            }
        };
        // This request and the one in loadSettings are the only two in this class that set a
        // priority, both IMMEDIATE. Every other request keeps whatever default the request fields
        // carry.
        cmsRequestFields.setPriority(NetworkPriorityTypes.IMMEDIATE);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void loadSettings(final NetworkResponseHandler<Settings> responseHandler) {
        // Unlike getAllData, there is no "dt" parameter, and the location id is the last path
        // segment, so settings are fetched per app, login and location. No returnFromJson override
        // is given, so the reply maps straight onto Settings through the TypeToken.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("xsettings")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLocationId())
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .build().toString();
        Log.e("XSETTINGS", url);
        final CmsRequestFields<Settings> cmsRequestFields = new CmsRequestFields<Settings>(
                NetworkMethodTypes.GET, url, null, null,
                new TypeToken<Settings>() {
                }.getType(),
                IliRequestTags.LOAD_SETTINGS);
        cmsRequestFields.setPriority(NetworkPriorityTypes.IMMEDIATE);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void tempGetProfileBase(final NetworkResponseHandler<Profile> responseHandler) {
        // Looks up the profile on the auth server by app id and login id, with Profile.class as
        // the target type and no custom hook. The request fields are built as a raw type, so the
        // compiler does not check Profile against the handler's type.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("get")
                .appendEncodedPath("by_name")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .build().toString();
        Log.e("tempGetProfileBase url", url);
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.TEMP_GET_PROFILE_BASE,
                Profile.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getProfile(final NetworkResponseHandler<Profile> responseHandler) {
        // Only the login id identifies the member on this content-server path. Neither the app id
        // nor the language is sent.
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("member")
                .appendEncodedPath("info")
                .appendEncodedPath(loginId)
                .build().toString();
        Log.d("profile", url);
        final CmsRequestFields<Profile> cmsRequestFields = new CmsRequestFields<Profile>(
                NetworkMethodTypes.GET, url, null, null,
                new TypeToken<Profile>() {
                }.getType(),
                IliRequestTags.GET_PROFILE) {
            @Override
            public Profile returnFromJson(final Gson gson, final String json) {
                // The reply may wrap the profile in a one-element array. Trimming first lets
                // surrounding whitespace be ignored. Then one leading "[" and one trailing "]" are
                // cut, so "[{"name":"a"}]" becomes "{"name":"a"}" and a bare object passes through
                // unchanged. An array with several elements is left as text Gson cannot read as
                // one Profile.
                String loginProfile = json.trim();
                if (loginProfile.startsWith("[")) {
                    loginProfile = loginProfile.substring(1);
                }
                if (loginProfile.endsWith("]")) {
                    loginProfile = loginProfile.substring(0, loginProfile.length() - 1);
                }
                // A JsonSyntaxException is logged and becomes a null result instead of an
                // exception, so the handler must accept a null profile.
                try {
                    return gson.fromJson(loginProfile, Profile.class);
                } catch (JsonSyntaxException exception) {
                    Log.e("Profile", exception.getMessage(), exception);
                    return null;
                }
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void listBadges(final NetworkResponseHandler<List<NotificationEntry>> responseHandler) {
        // Unlike the GET calls above, the notification endpoints take their ids in a JSON POST
        // body. Headers built with addSendJson go along with it.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("notification")
                .appendEncodedPath("badges")
                .build().toString();
        final IliPreferencesManager iliSharedPreferences = IliApplication.getInstance().getPreferencesManager();
        final String loginId = iliSharedPreferences.getLoginId();
        final String appId = iliSharedPreferences.getAppId();
        final String locationId = iliSharedPreferences.getLocationId();
        final Gson gson = IliApplication.gson();
        final Map<String, String> data = new HashMap<>();
        data.put("memberId", loginId);
        data.put("appId", appId);
        data.put("locationId", locationId);
        final String json = gson.toJson(data);
        final IliRequestHeadersGenerator headers = new IliRequestHeadersGenerator.Builder().addSendJson().build();
        final CmsRequestFields<List<NotificationEntry>> cmsRequestFields = new CmsRequestFields<List<NotificationEntry>>(
                NetworkMethodTypes.POST, url, json, headers.getHeaders(),
                new TypeToken<List<NotificationEntry>>() {
                }.getType(),
                IliRequestTags.LIST_BADGES) {
            @Override
            public List<NotificationEntry> returnFromJson(final Gson gson, final String json) {
                Log.e("NOTIFICATIONS", json);
                // Preferences are read again when the response arrives rather than captured from
                // the request above. If the login, app or location changed in between, entries are
                // filtered against the new values.
                final IliPreferencesManager iliSharedPreferences = IliApplication.getInstance().getPreferencesManager();
                final String loginId = iliSharedPreferences.getLoginId();
                final String appId = iliSharedPreferences.getAppId();
                final String locationId = iliSharedPreferences.getLocationId();
                // Each element must be an object with string-valued "memberId", "locationId" and
                // "appId". Elements that do not match all three current ids are dropped before
                // conversion. For example, with login "m1", app "a1" and location "l1", an element
                // for member "m2" is skipped. A missing key makes get return null and the
                // following getAsString throw.
                final JsonArray jsonElement = gson.fromJson(json, JsonArray.class);
                final List<NotificationNew> list = new ArrayList<>();
                for (int i = 0; i < jsonElement.size(); i++) {
                    final JsonObject asJsonObject = jsonElement.get(i).getAsJsonObject();
                    final String memberId = asJsonObject.get("memberId").getAsString();
                    final String mLocationId = asJsonObject.get("locationId").getAsString();
                    final String mAppId = asJsonObject.get("appId").getAsString();
                    if (loginId.equals(memberId) && appId.equals(mAppId) && locationId.equals(mLocationId)) {
                        final NotificationNew notificationNew = gson.fromJson(jsonElement.get(i), NotificationNew.class);
                        list.add(notificationNew);
                    }
                }
                // The filtered NotificationNew list, empty when nothing matched, is passed to the
                // notification tracker. The handler receives whatever the tracker's conversion
                // returns.
                return IliApplication.getInstance().getNotificationTracker().convertToNotificationEntries(list);
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getNotificationHistory(final NetworkResponseHandler<List<NotificationHistoryItem>> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("notification")
                .appendEncodedPath("history")
                .build().toString();
        final IliPreferencesManager iliSharedPreferences = IliApplication.getInstance().getPreferencesManager();
        final String loginId = iliSharedPreferences.getLoginId();
        final String appId = iliSharedPreferences.getAppId();
        final String locationId = iliSharedPreferences.getLocationId();
        // The body is built with JsonObject rather than a Gson map, which fixes the key order as
        // memberId, appId, locationId. JsonPrimitive rejects a null string, so a missing id throws
        // while the request is being built.
        final JsonObject object = new JsonObject();
        object.add("memberId", new JsonPrimitive(loginId));
        object.add("appId", new JsonPrimitive(appId));
        object.add("locationId", new JsonPrimitive(locationId));
        final String json = object.toString();
        final IliRequestHeadersGenerator headers = new IliRequestHeadersGenerator.Builder().addSendJson().build();
        final CmsRequestFields<List<NotificationHistoryItem>> cmsRequestFields = new CmsRequestFields<List<NotificationHistoryItem>>(
                NetworkMethodTypes.POST, url, json, headers.getHeaders(),
                new TypeToken<List<NotificationHistoryItem>>() {
                }.getType(),
                IliRequestTags.GET_NOTIFICATION_HISTORY) {
            @Override
            public List<NotificationHistoryItem> returnFromJson(final Gson gson, final String json) {
                // Unlike listBadges, nothing is filtered here. Each array element is mapped to a
                // NotificationHistoryItem in response order. A reply that is not a JSON array
                // makes getAsJsonArray throw.
                final JsonParser parser = new JsonParser();
                final JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                final List<NotificationHistoryItem> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    final NotificationHistoryItem notificationHistoryItem = gson.fromJson(jsonArray.get(i), NotificationHistoryItem.class);
                    list.add(notificationHistoryItem);
                }
                return list;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void clearNotificationHistory(final NetworkResponseHandler<Object> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("notification")
                .appendEncodedPath("clear")
                .build().toString();
        final IliPreferencesManager iliSharedPreferences = IliApplication.getInstance().getPreferencesManager();
        final String loginId = iliSharedPreferences.getLoginId();
        final String appId = iliSharedPreferences.getAppId();
        final String locationId = iliSharedPreferences.getLocationId();
        final JsonObject object = new JsonObject();
        object.add("memberId", new JsonPrimitive(loginId));
        object.add("appId", new JsonPrimitive(appId));
        object.add("locationId", new JsonPrimitive(locationId));
        final String json = object.toString();
        final IliRequestHeadersGenerator headers = new IliRequestHeadersGenerator.Builder().addSendJson().build();
        // The Object TypeToken leaves the reply's shape open. Gson yields maps, lists, strings,
        // numbers or booleans according to the JSON, and the handler gets that value.
        final CmsRequestFields<Object> cmsRequestFields = new CmsRequestFields<Object>(
                NetworkMethodTypes.POST, url, json, headers.getHeaders(),
                new TypeToken<Object>() {
                }.getType(),
                IliRequestTags.CLEAR_NOTIFICATION_HISTORY);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void deleteSingleNotification(final String id, final NetworkResponseHandler<JsonObject> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("notification")
                .appendEncodedPath("singleclear")
                .build().toString();
        final JsonObject object = new JsonObject();
        // Only the notification id is sent. Member, app and location ids are not included, unlike
        // the other notification calls.
        object.add("notificationId", new JsonPrimitive(id));
        final String json = object.toString();
        final IliRequestHeadersGenerator headers = new IliRequestHeadersGenerator.Builder().addSendJson().build();
        final CmsRequestFields<JsonObject> cmsRequestFields = new CmsRequestFields<JsonObject>(
                NetworkMethodTypes.POST, url, json, headers.getHeaders(),
                new TypeToken<JsonObject>() {
                }.getType(),
                IliRequestTags.DELETE_SINGLE_NOTIFICATION);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void removePushNotification(final String key, final String value, final NetworkResponseHandler<JsonObject> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("notification")
                .appendEncodedPath("clearbadge")
                .build().toString();
        final JsonObject object = new JsonObject();
        final IliPreferencesManager iliSharedPreferences = IliApplication.getInstance().getPreferencesManager();
        final String loginId = iliSharedPreferences.getLoginId();
        final String appId = iliSharedPreferences.getAppId();
        final String locationId = iliSharedPreferences.getLocationId();
        // This check only writes two diagnostic lines. Execution goes on to build the body below
        // with the same loginId.
        if (loginId == null) {
            IliApplication.getInstance().getIliLogger().log("User id was null when removing notification");
            IliApplication.getInstance().getIliLogger().log("User was logged in?: " + iliSharedPreferences.getLoggedIn());
        }
        object.add("memberId", new JsonPrimitive(loginId));
        object.add("appId", new JsonPrimitive(appId));
        object.add("locationId", new JsonPrimitive(locationId));
        // The caller's key and value are sent as "type" and "value" next to the three ids.
        object.add("type", new JsonPrimitive(key));
        object.add("value", new JsonPrimitive(value));
        final String json = object.toString();
        final IliRequestHeadersGenerator headers = new IliRequestHeadersGenerator.Builder().addSendJson().build();
        final CmsRequestFields<JsonObject> cmsRequestFields = new CmsRequestFields<JsonObject>(
                NetworkMethodTypes.POST, url, json, headers.getHeaders(),
                new TypeToken<JsonObject>() {
                }.getType(),
                IliRequestTags.REMOVE_PUSH_NOTIFICATION);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getSquaresBatchViewCounts(final Set<String> squareIds, final NetworkResponseHandler<HashMap<String, Long>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("presence")
                .appendEncodedPath("batch")
                .appendEncodedPath("get")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        // Builds one tracker per id. For example, the ids {"7"} give
        // {"trackers":[{"metric":"total","objectId":"livestream_7","event":"view_count"}]}. An
        // empty set sends an empty trackers array, and the parser below then returns an empty map.
        final JsonArray trackers = new JsonArray();
        for (final String id : squareIds) {
            final JsonObject tracker = new JsonObject();
            tracker.add("metric", new JsonPrimitive("total"));
            tracker.add("objectId", new JsonPrimitive("livestream_" + id));
            tracker.add("event", new JsonPrimitive("view_count"));
            trackers.add(tracker);
        }

        final JsonObject object = new JsonObject();
        object.add("trackers", trackers);
        final String json = object.toString();
        Log.d(TAG, "getSquaresBatchViewCounts json body " + json);
        // Headers are null here, unlike the notification POSTs that add the JSON header. The
        // second type argument, JsonArray, is the expected shape of the reply's data field, which
        // returnFromJson receives wrapped in GeneralResponse.
        final AuthRequestFields<HashMap<String, Long>, JsonArray> authRequestFields
                = new AuthRequestFields<HashMap<String, Long>, JsonArray>(
                NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.GET_SQUARES_BATCH_VIEW_COUNTS,
                JsonArray.class) {
            @Override
            public HashMap<String, Long> returnFromJson(final Gson gson, final GeneralResponse<JsonArray> response) {
                final JsonArray data = response.getData();
                final HashMap<String, Long> squareViewCounts = new HashMap<>();
                int count = 0;
                // Counts are matched to ids by position. The n-th element of the response array
                // belongs to the n-th id in this set's iteration order. The request body above
                // iterated the same set in the same way, so the set must not change between the
                // two loops. A response with fewer elements than ids makes data.get throw.
                for (final String id : squareIds) {
                    squareViewCounts.put(id, data.get(count).getAsLong());
                    count++;
                }
                return squareViewCounts;
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }


    @Override
    public void getEvents(final String forScreen, final Date date,
                          final NetworkResponseHandler<Tiles> responseHandler) {
        // A null date leaves eventTime null, and the path then ends with an empty segment instead
        // of a timestamp.
        String eventTime = null;
        if (date != null) {
            // SimpleDateFormat is not thread-safe, so a new one is made on each call. UTC and
            // Locale.US keep the text stable: epoch millisecond 0 formats as
            // "1970-01-01T00:00:00Z". The trailing Z is a literal and matches the zone only
            // because the zone is set to UTC.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            eventTime = formatter.format(date.getTime());
        }
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("event")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendEncodedPath(forScreen)
                .appendEncodedPath(eventTime != null ? eventTime : "")
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .appendQueryParameter("dt", "" + System.currentTimeMillis()).build().toString();
        // Events, static lists, category lists and livestream updates all go through getTiles and
        // differ only in URL and tag.
        getTiles(url, IliRequestTags.GET_EVENTS, responseHandler);
    }

    @Override
    public void getStaticList(final String forScreen, final NetworkResponseHandler<Tiles> responseHandler) {
        // Targets the "tilist" endpoint with the screen id as the last segment. There is no date
        // segment, unlike getEvents.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("tilist")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendEncodedPath(forScreen)
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .appendQueryParameter("dt", "" + System.currentTimeMillis()).build().toString();
        getTiles(url, IliRequestTags.GET_STATIC_LIST, responseHandler);
    }

    @Override
    public void getCatList(final String catId, final NetworkResponseHandler<Tiles> responseHandler) {
        // Same shape as getStaticList, except the endpoint is "catilist" and the last segment is a
        // category id.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("catilist")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendEncodedPath(catId)
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .appendQueryParameter("dt", "" + System.currentTimeMillis()).build().toString();
        getTiles(url, IliRequestTags.GET_CAT_LIST, responseHandler);
    }

    @Override
    public void getLivestreamEvent(String streamId, Date date, final NetworkResponseHandler<Tiles> responseHandler) {
        // Uses the same timestamp rules as getEvents: UTC, the pattern "yyyy-MM-dd'T'HH:mm:ss'Z'",
        // and an empty segment when the date is null.
        String eventTime = null;
        if (date != null) {
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            eventTime = formatter.format(date.getTime());
        }
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("livestreamupdate")
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getAppId())
                .appendEncodedPath(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .appendEncodedPath(streamId)
                .appendEncodedPath(eventTime != null ? eventTime : "")
                .appendQueryParameter("lang", IliApplication.getInstance().getPreferencesManager().getLanguageCode())
                .appendQueryParameter("dt", "" + System.currentTimeMillis()).build().toString();
        Log.e("Url of stream", url);
        getTiles(url, IliRequestTags.GET_LIVESTREAM_EVENT, responseHandler);
    }

    private void getTiles(final String url,
                          final IliRequestTags requestTag,
                          final NetworkResponseHandler<Tiles> responseHandler) {
        // With no returnFromJson override and no priority, the reply maps directly onto Tiles
        // through the TypeToken. The caller's tag travels with the request.
        final CmsRequestFields<Tiles> cmsRequestFields = new CmsRequestFields<Tiles>(
                NetworkMethodTypes.GET, url, null, null,
                new TypeToken<Tiles>() {
                }.getType(),
                requestTag);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getAppIdFromPin(final String uriPin, final NetworkResponseHandler<String> responseHandler) {
        // The pin goes into the path unencoded. The reply is an object whose "appId" value becomes
        // the string result.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("id")
                .appendEncodedPath(uriPin)
                .build().toString();
        final CmsRequestFields<String> cmsRequestFields = new CmsRequestFields<String>(
                NetworkMethodTypes.GET, url, null, null,
                new TypeToken<String>() {
                }.getType(),
                IliRequestTags.GET_APP_ID_FROM_PIN) {
            @Override
            public String returnFromJson(final Gson gson, final String json) {
                final JsonParser parser = new JsonParser();
                // A missing "appId" key makes getAsJsonPrimitive return null and the next call
                // throw. A reply that is not an object throws from getAsJsonObject.
                return parser.parse(json).getAsJsonObject().getAsJsonPrimitive("appId").getAsString();
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getBannedUserInfo(final String channelName, final String uuid,
                                  final NetworkResponseHandler<BannedUserInfo> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        // The "getbanned/" segment carries its own trailing slash, so the final URL ends in "/".
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("pubnub")
                .appendEncodedPath("getbanned/")
                .build().toString();
        final Gson gson = IliApplication.gson();
        final Map<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("channelName", channelName);
        map.put("uuid", uuid);

        // Produces "form_data=" followed by the URL-encoded JSON. For example, {"uuid":"u"}
        // becomes form_data=%7B%22uuid%22%3A%22u%22%7D. The order of appId, channelName and uuid
        // inside the JSON follows HashMap iteration and is not fixed.
        final String json;
        try {
            json = KEY + URLEncoder.encode(gson.toJson(map), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            //will never happen
            throw new RuntimeException("This should never happen");
        }
        final CmsRequestFields<BannedUserInfo> cmsRequestFields = new CmsRequestFields<BannedUserInfo>(
                NetworkMethodTypes.POST, url, json, null,
                new TypeToken<BannedUserInfo>() {
                }.getType(),
                IliRequestTags.GET_BANNED_USER_INFO) {
            @Override
            public BannedUserInfo returnFromJson(final Gson gson, final String json) {
                final JsonParser parser = new JsonParser();
                // Anything other than a JSON array, an object included, yields null. An empty
                // array also yields null after logging. Only the first element is converted, and
                // further entries are ignored. The text is parsed twice: once for the type check
                // and once to get the array.
                if (!parser.parse(json).isJsonArray()) {
                    return null;
                } else {
                    final JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                    if (jsonArray.size() == 0) {
                        Log.e(TAG, "bannedUsrInfo was empty");
                        return null;
                    }
                    return gson.fromJson(jsonArray.get(0), BannedUserInfo.class);
                }
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    private void sendTrackerHit(final String objectId,
                                final String event,
                                final Boolean live,
                                final IliRequestTags tag,
                                final NetworkResponseHandler<JsonNull> responseHandler) {
        // Shared by the four hit methods. The URL is presence/track/appId/objectId/event/loginId.
        // For example, objectId "video_5" with event "view_count" ends in
        // ".../video_5/view_count/" followed by the login id.
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        Log.d(TAG, "Send tracker hit to " + appId + "/" + loginId + " objectId=" + objectId + " event=" + event);
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("presence")
                .appendEncodedPath("track")
                .appendEncodedPath(appId)
                .appendEncodedPath(objectId)
                .appendEncodedPath(event)
                .appendEncodedPath(loginId)
                .build().toString();
        // The body is {"live":true} or {"live":false}, taken from the Boolean argument. All four
        // callers in this class pass true.
        final HashMap<String, Boolean> data = new HashMap<>();
        data.put("live", live);
        final Gson gson = IliApplication.gson();
        final String json = gson.toJson(data);

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(
                NetworkMethodTypes.POST, url, json, null,
                tag,
                JsonNull.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void sendVideoHit(final String squareId, final NetworkResponseHandler<JsonNull> responseHandler) {
        // The square id gets the prefix "video_", so square "5" is tracked as "video_5". The
        // picture and livestream hits use "picture_" and "livestream_" in the same way.
        sendTrackerHit("video_" + squareId, "view_count", true, IliRequestTags.SEND_VIDEO_HIT, responseHandler);
    }

    @Override
    public void sendPictureHit(final String pictureId, final NetworkResponseHandler<JsonNull> responseHandler) {
        sendTrackerHit("picture_" + pictureId, "view_count", true, IliRequestTags.SEND_PICTURE_HIT, responseHandler);
    }

    @Override
    public void sendLivestreamViewHit(final String livestreamId, final NetworkResponseHandler<JsonNull> responseHandler) {
        sendTrackerHit("livestream_" + livestreamId, "view_count", true, IliRequestTags.SEND_LIVESTREAM_VIEW_HIT, responseHandler);
    }

    @Override
    public void sendLivestreamViewHitLive(final String livestreamId, final NetworkResponseHandler<JsonNull> responseHandler) {
        // Differs from sendLivestreamViewHit only by the event "view_count_live", which is the
        // event getLivestreamLiveViews reads back.
        sendTrackerHit("livestream_" + livestreamId, "view_count_live", true, IliRequestTags.SEND_LIVESTREAM_VIEW_HIT_LIVE, responseHandler);
    }

    private void getTrackerTotalCount(final String objectId,
                                      final String event,
                                      final String count,
                                      final IliRequestTags tag,
                                      final NetworkResponseHandler<Long> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        // The count argument is a path segment. getLivestreamLiveViews passes "count" with
        // "view_count_live", and getLivestreamTotalViews passes "total" with "view_count". No
        // login id is in the path, unlike sendTrackerHit. The POST has no body, and the reply data
        // is read as Long.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("presence")
                .appendEncodedPath(count)
                .appendEncodedPath(appId)
                .appendEncodedPath(objectId)
                .appendEncodedPath(event)
                .build().toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(
                NetworkMethodTypes.POST, url, null, null,
                tag, Long.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getLivestreamLiveViews(final String streamId, final NetworkResponseHandler<Long> responseHandler) {
        getTrackerTotalCount("livestream_" + streamId, "view_count_live", "count", IliRequestTags.GET_LIVESTREAM_LIVE_VIEWS, responseHandler);
    }

    @Override
    public void getLivestreamTotalViews(final String streamId, final NetworkResponseHandler<Long> responseHandler) {
        getTrackerTotalCount("livestream_" + streamId, "view_count", "total", IliRequestTags.GET_LIVESTREAM_TOTAL_VIEWS, responseHandler);
    }

    /**
     * Method to build url for counter requests.
     * Differentiate between app level and content level, and
     * append the member id for every request except getting likes and follows of content
     */
    private String getSendRequestUrl(final RequesterConstants type, final String contentType, String objectId) {
        // The object id gets the lowercased content type as a prefix only when both are non-null:
        // "Video" and "42" give "video_42". If either is null, objectId passes through unchanged.
        // For the list types it is then null and never appended.
        if (contentType != null && objectId != null) {
            objectId = contentType.toLowerCase() + "_" + objectId;
        }
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();

        final Uri.Builder builder = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("counter")
                .appendEncodedPath(type.toString())
                .appendEncodedPath(appId);

        // Three URL shapes result. LIST_LIKES and LIST_FOLLOWS give counter/type/appId/loginId.
        // GET_LIKES and GET_FOLLOWS give counter/type/appId/objectId. Every other type, such as
        // LIKE, UNLIKE, FOLLOW and UNFOLLOW, gives counter/type/appId/objectId/loginId.
        if (type == RequesterConstants.LIST_LIKES || type == RequesterConstants.LIST_FOLLOWS) {
            builder.appendEncodedPath(loginId);

        } else {
            builder.appendEncodedPath(objectId);
            if (type == RequesterConstants.GET_LIKES || type == RequesterConstants.GET_FOLLOWS) {
                // the member id is not a parameter for getting all likes and follows
            } else {
                builder.appendEncodedPath(loginId);
            }
        }
        final String url = builder.build().toString();
        // Logs each counter URL with its type at info level.
        Log.i(TAG, type.toString() + " " + url);
        return url;
    }

    @Override
    public void sendLivestreamLike(final String streamType, final String streamId,
                                   final NetworkResponseHandler<JsonNull> responseHandler) {
        // streamType becomes the prefix, so stream "9" of type "LiveStream" is posted as
        // "livestream_9" with the member id appended. Like and unlike differ only in the counter
        // type and the tag.
        final String url = getSendRequestUrl(RequesterConstants.LIKE, streamType, streamId);

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, null,
                null,
                IliRequestTags.SEND_LIVESTREAM_LIKE, JsonNull.class
        );
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void sendLivestreamUnlike(final String streamType, final String streamId,
                                     final NetworkResponseHandler<JsonNull> responseHandler) {
        final String url = getSendRequestUrl(RequesterConstants.UNLIKE, streamType, streamId);

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, null,
                null,
                IliRequestTags.SEND_LIVESTREAM_UNLIKE, JsonNull.class
        );
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getLivestreamLikes(final String streamType, final String streamId, final NetworkResponseHandler<Long> responseHandler) {
        // GET_LIKES leaves the member id out, so the path ends at the prefixed object id. The
        // reply data is read as Long.
        final String url = getSendRequestUrl(RequesterConstants.GET_LIKES, streamType, streamId);

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, null,
                null,
                IliRequestTags.GET_LIVESTREAM_LIKES,
                Long.class
        );
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void sendFollow(final String followId, final String key, final NetworkResponseHandler<JsonNull> responseHandler) {
        // Here the first argument is the prefix and the second is the id. followId "Artist" with
        // key "3" yields the object "artist_3".
        final String url = getSendRequestUrl(RequesterConstants.FOLLOW, followId, key);
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, null,
                null,
                IliRequestTags.SEND_FOLLOW, JsonNull.class
        );
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void sendUnfollow(final String keyId, final String key, final NetworkResponseHandler<JsonNull> responseHandler) {
        final String url = getSendRequestUrl(RequesterConstants.UNFOLLOW, keyId, key);

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, null,
                null,
                IliRequestTags.SEND_UNFOLLOW, JsonNull.class
        );
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getFollows(final NetworkResponseHandler<List<String>> responseHandler) {
        // Both arguments are null. LIST_FOLLOWS ignores the object id and ends the path with the
        // login id.
        final String url = getSendRequestUrl(RequesterConstants.LIST_FOLLOWS, null, null);

        final AuthRequestFields<List<String>, Object> authRequestFields
                = new AuthRequestFields<List<String>, Object>(
                NetworkMethodTypes.POST, url, null, null,
                IliRequestTags.GET_FOLLOWS,
                Object.class
        ) {
            @Override
            public List<String> returnFromJson(final Gson gson, final GeneralResponse<Object> response) {
                // The data field is read as Object, so a JSON array arrives as a List. It is cast
                // without checking its element types. A null response or any other data shape
                // gives null.
                if (response != null && response.getData() instanceof List) {
                    return (List<String>) response.getData();
                } else {
                    return null;
                }
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getFavorites(final NetworkResponseHandler<List<String>> responseHandler) {
        // Parses exactly as getFollows does, but with LIST_LIKES. It carries the
        // GET_LIVESTREAM_LIKES tag, the same tag as getLivestreamLikes.
        final String url = getSendRequestUrl(RequesterConstants.LIST_LIKES, null, null);

        final AuthRequestFields<List<String>, Object> authRequestFields
                = new AuthRequestFields<List<String>, Object>(
                NetworkMethodTypes.POST, url, null, null,
                IliRequestTags.GET_LIVESTREAM_LIKES,
                Object.class
        ) {
            @Override
            public List<String> returnFromJson(final Gson gson, final GeneralResponse<Object> response) {
                if (response != null && response.getData() instanceof List) {
                    return (List<String>) response.getData();
                } else {
                    return null;
                }
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    private String getIdFromResponse(final JsonObject response) {
        // Stores the "token" field, when present, before returning. A successful sign-up, login,
        // SMS code check or profile update therefore also refreshes the stored token. "userId"
        // must be present; otherwise get returns null and getAsString throws.
        final JsonPrimitive token = response.getAsJsonPrimitive("token");
        if (token != null) {
            IliApplication.getInstance().getPreferencesManager().setToken(token.getAsString());
        }
        final JsonElement userId = response.get("userId");
        return userId.getAsString();
    }

    @Override
    public void tempSignUp(final HashMap<String, Object> data, final HashMap<String, String> tokens,
                           final NetworkResponseHandler<String> responseHandler) {
        // The ticket comes from preferences, where requestVerification's parser writes it. A null
        // ticket is left out of the body.
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String tempSignUpTicket = IliApplication.getInstance().getPreferencesManager().getSignupTicket();
        String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("signup")
                .appendEncodedPath(appId)
                .build().toString();
        final Gson gson = IliApplication.gson();
        // These puts change the caller's map, so the same map passed again will already hold
        // "tokens" and possibly "signupTicket". Null or empty tokens are skipped rather than sent
        // as {}.
        if (tokens != null && !tokens.isEmpty()) {
            data.put("tokens", tokens);
        }
        if (tempSignUpTicket != null) {
            data.put("signupTicket", tempSignUpTicket);
        }
        // toJsonTree followed by toString gives compact JSON. Nested maps such as tokens become
        // nested objects.
        final String payload = gson.toJsonTree(data).toString();

        final AuthRequestFields<String, JsonObject> authRequestFields = new AuthRequestFields<String, JsonObject>(NetworkMethodTypes.POST, url, payload, null,
                IliRequestTags.TEMP_SIGN_UP, JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // The reply data must be an object. getIdFromResponse stores any returned token
                // and gives the new user id to the handler.
                return getIdFromResponse(response.getData());
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void sendPinAuth(final String path, final String pin, final NetworkResponseHandler<String> responseHandler) {
        // Both the path and the pin are inserted unencoded.
        final String requestUrl = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("getuserapp")
                .appendEncodedPath(path)
                .appendEncodedPath(pin)
                .build().toString();
        final CmsRequestFields<String> cmsRequestFields = new CmsRequestFields<String>(
                NetworkMethodTypes.GET, requestUrl, null, null,
                new TypeToken<String>() {
                }.getType(),
                IliRequestTags.SEND_PIN_AUTH) {
            @Override
            public String returnFromJson(final Gson gson, final String json) {
                // Removes every square bracket in the text, not only the outer pair.
                // "[{"user_id":"u"}]" becomes "{"user_id":"u"}", and brackets inside string values
                // are removed as well. The result is printed to standard output before parsing.
                final String cleanedJson = json.replace("[", "").replace("]", "");
                //Get array inside array
                System.out.println("Result:" + cleanedJson);
                final PinId pinId = gson.fromJson(cleanedJson, PinId.class);
                // A non-empty app_id from the reply replaces the stored app id. All later URLs
                // built from preferences then use it. The user id is returned either way and is
                // null when the reply has none.
                if (pinId.app_id != null && pinId.app_id.length() > 0) {
                    final IliPreferencesManager iliSharedPreferences = IliApplication.getInstance().getPreferencesManager();
                    iliSharedPreferences.setAppId(pinId.app_id);
                }
                return pinId.user_id;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void tempLogin(final HashMap<String, Object> data, final HashMap<String, String> tokens,
                          final NetworkResponseHandler<String> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        // Login sends no signup ticket. Otherwise the body building and parsing match tempSignUp,
        // including the change to the caller's data map.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("login")
                .appendEncodedPath(appId)
                .build().toString();
        final Gson gson = IliApplication.gson();
        if (tokens != null && !tokens.isEmpty()) {
            data.put("tokens", tokens);
        }
        final String payload = gson.toJsonTree(data).toString();

        final AuthRequestFields<String, JsonObject> authRequestFields = new AuthRequestFields<String, JsonObject>(NetworkMethodTypes.POST, url, payload, null,
                IliRequestTags.TEMP_LOGIN, JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                return getIdFromResponse(response.getData());
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void tempSignupWithSocialMedia(final SocialAuthParams params,
                                          final NetworkResponseHandler<String> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("signup")
                .appendEncodedPath(appId)
                .build().toString();
        // Posts to the same signup endpoint as tempSignUp, but the body is built field by field.
        // socialId and socialType are added on every call. lastName, firstName, dateOfBirth,
        // gender and email are left out when null. No ticket or tokens are sent.
        final JsonObject data = new JsonObject();
        data.add("socialId", new JsonPrimitive(params.getSocialId()));
        if (params.getLastName() != null) {
            data.add("lastName", new JsonPrimitive(params.getLastName()));
        }
        if (params.getFirstName() != null) {
            data.add("firstName", new JsonPrimitive(params.getFirstName()));
        }

        data.add("socialType", new JsonPrimitive(params.getType()));
        if (params.getDateOfBirth() != null) {
            data.add("dateOfBirth", new JsonPrimitive(params.getDateOfBirth()));
        }
        if (params.getGender() != null) {
            data.add("gender", new JsonPrimitive(params.getGender()));
        }

        if (params.getEmail() != null) {
            data.add("email", new JsonPrimitive(params.getEmail()));
        }

        final String payload = data.toString();
        final AuthRequestFields<String, JsonObject> authRequestFields = new AuthRequestFields<String, JsonObject>(NetworkMethodTypes.POST, url, payload, null,
                IliRequestTags.TEMP_SIGNUP_WITH_SOCIAL_MEDIA, JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                return getIdFromResponse(response.getData());
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void sendSocialMediaAuth(final AuthRequest authRequest, final NetworkResponseHandler<String> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("member")
                .appendEncodedPath("save")
                .build().toString();
        final Gson gson = IliApplication.gson();
        // authRequest is serialized once, and that JSON text is put as a string value under
        // "form_data" and serialized again. This gives a body such as {"form_data":"{\"a\":1}"}, a
        // JSON body rather than the KEY form encoding used elsewhere.
        final String data = gson.toJson(authRequest);
        Log.e("data", data);
        final Map<String, String> stringMap = new HashMap<>();
        stringMap.put("form_data", data);
        final String json = gson.toJson(stringMap);
        final CmsRequestFields<String> cmsRequestFields = new CmsRequestFields<String>(
                NetworkMethodTypes.POST, url, json, null,
                new TypeToken<String>() {
                }.getType(),
                IliRequestTags.SEND_SOCIAL_MEDIA_AUTH) {
            @Override
            public String returnFromJson(final Gson gson, final String json) {
                // The reply is read as AuthId, and its _id field is the string result.
                return gson.fromJson(json, AuthId.class)._id;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    // ================================================   Verification ----------------------------
    @Override
    public void requestVerification(final HashMap<String, Object> fields,
                                    final ValidationType validationType,
                                    final NetworkResponseHandler<VerificationFields> responseHandler) {
        // loginId may be null before sign-up. In that case it is left out of the body, and fields
        // are added only when non-null.
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("verification")
                .appendEncodedPath("request")
                .appendEncodedPath(appId)
                .appendEncodedPath(validationType.toString())
                .appendEncodedPath(language)
                .build().toString();
        // "validate" and "useSmsRetrieverApi" are sent as true on each request. For SIGNUP, the
        // stored ticket is put into the map without a null check.
        final HashMap<String, Object> data = new HashMap<>();
        data.put("validate", true);
        data.put("useSmsRetrieverApi", true);

        if (validationType == ValidationType.SIGNUP) {
            data.put("signupTicket", IliApplication.getInstance().getPreferencesManager().getSignupTicket());
        }
        if (fields != null) {
            data.put("fields", fields);
        }
        if (loginId != null) {
            data.put("userId", loginId);
        }
        final Gson gson = IliApplication.gson();
        final String payload = gson.toJsonTree(data).toString();
        // With a raw Map as the data type, Gson reads numbers inside it as Double by default,
        // which the cast to Double below relies on.
        final AuthRequestFields<VerificationFields, Map> authRequestFields = new AuthRequestFields<VerificationFields, Map>(NetworkMethodTypes.POST, url, payload, null,
                IliRequestTags.REQUEST_VERIFICATION, Map.class) {
            @Override
            public VerificationFields returnFromJson(final Gson gson, final GeneralResponse<Map> response) {

                final Map data = response.getData();
                //Saving signupTicket. It will only be used when user is in signup sequence
                final String signupTicket = (String) data.get("signupTicket");
                Log.e(TAG, "Ticket received");
                // The ticket is written on each reply, so a reply without one passes null to the
                // setter and replaces the earlier ticket.
                IliApplication.getInstance().getPreferencesManager().setSignupTicket(signupTicket);

                // Tokens are copied into a new HashMap, and a reply without "tokens" makes putAll
                // throw. tokenLength arrives as a Double, e.g. 6.0, and is truncated to the int 6.
                // A missing value becomes 0.
                final HashMap<String, String> tokens = new HashMap<>();
                tokens.putAll((Map<String, String>) data.get("tokens"));
                double tokenLength = data.get("tokenLength") == null ? 0 : (Double) data.get("tokenLength");
                return new VerificationFields(tokens, (int) tokenLength);
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void smsCodeVerification(final String token, final String tokenId,
                                    final NetworkResponseHandler<String> responseHandler) {
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        // The language goes into a "lang" query parameter here instead of a path segment. Neither
        // the app id nor the login id is sent.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("sms_verify")
                .appendQueryParameter("lang", language)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("token", new JsonPrimitive(token));
        object.add("tokenId", new JsonPrimitive(tokenId));
        final String json = object.toString();

        final AuthRequestFields<String, JsonObject> authRequestFields = new AuthRequestFields<String, JsonObject>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.SMS_CODE_VERIFICATION, JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // A successful code check returns the user id and stores any token, just as login
                // does.
                return getIdFromResponse(response.getData());
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void submitVerification(final HashMap<String, String> tokens, final NetworkResponseHandler<JsonNull> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("verification")
                .appendEncodedPath("submit")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        final Gson gson = IliApplication.gson();
        // The body is {"tokens":{...}} with the caller's map converted as it is. A null map
        // becomes JSON null under "tokens".
        final JsonObject object = new JsonObject();
        object.add("tokens", gson.toJsonTree(tokens));
        final String json = object.toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.SUBMIT_VERIFICATION,
                JsonNull.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void resendVerification(final ArrayList<String> tokenIds, final NetworkResponseHandler<JsonNull> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("verification")
                .appendEncodedPath("resend")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        final Gson gson = IliApplication.gson();
        final JsonObject object = new JsonObject();
        // The body shape depends on the count. Two or more ids go as an array under "tokenIds";
        // exactly one goes as a single string under "tokenId", so ["t1"] gives
        // {"tokenId":"t1","useSmsRetrieverApi":true}. An empty list only logs and returns, so
        // nothing is sent and the handler is not called.
        if (tokenIds.size() > 1) {
            object.add("tokenIds", gson.toJsonTree(tokenIds));
        } else if (tokenIds.size() == 1) {
            object.add("tokenId", gson.toJsonTree(tokenIds.get(0)));
        } else {
            Log.e(TAG, "resend verification: you are passing me an empty tokens array");
            return;
        }

        object.add("useSmsRetrieverApi", new JsonPrimitive(true));
        final String json = object.toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.RESEND_VERIFICATION,
                JsonNull.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void checkVerification(final List<String> tokenIds, final NetworkResponseHandler<List<Boolean>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String languageCode = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("verification")
                .appendEncodedPath("check")
                .appendEncodedPath(appId)
                .appendEncodedPath(languageCode)
                .build().toString();
        final Gson gson = IliApplication.gson();
        // The body is a bare JSON array of ids, e.g. ["t1","t2"]. Although it targets the auth
        // server, it is sent as a CmsRequestFields, so the TypeToken maps the raw reply to
        // List<Boolean>.
        final String json = gson.toJsonTree(tokenIds).toString();

        final CmsRequestFields<List<Boolean>> cmsRequestFields = new CmsRequestFields<List<Boolean>>(
                NetworkMethodTypes.POST, url, json, null,
                new TypeToken<List<Boolean>>() {
                }.getType(),
                IliRequestTags.CHECK_VERIFICATION);
        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    /**
     * Takes either one id as a String or several as a List, sends it as a JSON string or array,
     * and reads the reply data as JsonObject.
     */
    public <T> void cancelVerification(final T tokenId, final NetworkResponseHandler<JsonObject> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("verification")
                .appendEncodedPath("cancel")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        JsonElement object = new JsonObject();
        final Gson gson = IliApplication.gson();
        if (tokenId instanceof String) {
            // The id is sent as a JSON string, and a list of ids as a JSON array. Any other type
            // leaves the body as an empty object "{}".
            object = gson.toJsonTree(tokenId);
        } else if (tokenId instanceof List) {
            object = gson.toJsonTree(tokenId);
        }
        final String json = object.toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.CANCEL_VERIFICATION,
                JsonObject.class);

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    // ----------------------------------------------------   Upload Image ----------------------------------------------------
    @Override
    public void uploadImage(final String jsonPayload,
                            final Bitmap image,
                            final NetworkResponseHandler<Boolean> responseHandler) throws ImageProcessingException {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("image")
                .appendEncodedPath("upload")
                .build().toString();

        // Text fields go as separate multipart parameters, and the body argument below is null.
        // "isEncoded" is sent as "true" on each call.
        final Map<String, String> params = new HashMap<>();
        params.put("jsonPayload", jsonPayload);
        params.put("isEncoded", "true");
        final Map<String, DataPart> fileMap = new HashMap<>();
        // The PNG conversion runs before anything is queued. An ImageProcessingException from it
        // therefore reaches the caller directly, and no request is made. The part is named "file"
        // with the filename "upload.png".
        final DataPart fileData = new DataPart("upload.png", IliBitmapUtils.getPngByteArrayOfBitmap(image), "image/png");
        fileMap.put("file", fileData);
        final CmsRequestFields<Boolean> cmsRequestFields = new CmsRequestFields<Boolean>(
                NetworkMethodTypes.POST, url, null, null,
                new TypeToken<Boolean>() {
                }.getType(),
                IliRequestTags.UPLOAD_IMAGE);

        IliRequestGenerator.getInstance().getRequesterInitiator()
                .createUploadImageRequest(cmsRequestFields, params, fileMap, responseHandler);

    }

    @Override
    public void uploadProfilePicture(final Bitmap image,
                                     final NetworkResponseHandler<Boolean> responseHandler) throws ImageProcessingException {
        final String userId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        // This path starts at "image", without the "app" segment uploadImage uses. The current
        // login id is sent as the memberId parameter next to the "profile.png" part.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("image")
                .appendEncodedPath("profileEncodeupload")
                .build().toString();
        final Map<String, String> params = new HashMap<>();
        params.put("memberId", userId);
        final Map<String, DataPart> fileMap = new HashMap<>();
        final DataPart fileData = new DataPart("profile.png", IliBitmapUtils.getPngByteArrayOfBitmap(image), "image/png");
        fileMap.put("file", fileData);

        final CmsRequestFields<Boolean> cmsRequestFields = new CmsRequestFields<Boolean>(
                NetworkMethodTypes.POST, url, null, null,
                new TypeToken<Boolean>() {
                }.getType(),
                IliRequestTags.UPLOAD_PROFILE_PICTURE);

        IliRequestGenerator.getInstance().getRequesterInitiator()
                .createUploadImageRequest(cmsRequestFields, params, fileMap, responseHandler);
    }

    @Override
    public void removeProfilePicture(final NetworkResponseHandler<JsonObject> responseHandler) {
        final String userId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("member")
                .appendEncodedPath("removeprofileimage")
                .build().toString();
        // The body is form_data= followed by the URL-encoded {"memberId":...} object. The login id
        // comes from preferences, not from a parameter.
        final JsonObject data = new JsonObject();
        data.add("memberId", new JsonPrimitive(userId));
        final String json;
        try {
            json = KEY + URLEncoder.encode(data.toString(), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            //will never happen
            throw new RuntimeException("This should never happen");
        }
        final CmsRequestFields<JsonObject> cmsRequestFields = new CmsRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                new TypeToken<JsonObject>() {
                }.getType(),
                IliRequestTags.REMOVE_PROFILE_PICTURE);

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    //updateField
    @Override
    public void updateField(final String fieldName, final String value,
                            final NetworkResponseHandler<Profile> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        // The path has a literal "field_name" segment followed by the app and login ids. Name and
        // value are both sent as JSON strings, so numbers or booleans must be passed as text.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("update_profile")
                .appendEncodedPath("field_name")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("fieldName", new JsonPrimitive(fieldName));
        object.add("fieldValue", new JsonPrimitive(value));
        final String json = object.toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(
                NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.UPDATE_FIELD,
                Profile.class);

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);

    }

    @Override
    public void getCountryCodes(final NetworkResponseHandler<Map<String, CountryInfo>> responseHandler) {
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("country_info")
                .appendEncodedPath(language)
                .build().toString();
        final AuthRequestFields<Map<String, CountryInfo>, JsonObject>
                authRequestFields = new AuthRequestFields<Map<String, CountryInfo>, JsonObject>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_COUNTRY_CODES,
                JsonObject.class) {
            @Override
            public Map<String, CountryInfo> returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // The data object becomes a HashMap keyed by the server's keys, with each value
                // bound to CountryInfo. Iteration order is not fixed.
                final Type type = new TypeToken<HashMap<String, CountryInfo>>() {
                }.getType();
                return gson.fromJson(response.getData(), type);
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    // ----------------------------------------------------   tempUpdateProfile ----------------------------------------------------
    @Override
    public void tempUpdateProfile(final HashMap<String, Object> data, final HashMap<String, String> tokens,
                                  final NetworkResponseHandler<String> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("update_profile")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();

        // The caller's map gains "tokens" when they are non-empty. It always gains "userId", which
        // overwrites any userId the caller put there.
        if (tokens != null && !tokens.isEmpty()) {
            data.put("tokens", tokens);
        }
        data.put("userId", loginId);
        final Gson gson = IliApplication.gson();
        final String payload = gson.toJsonTree(data).toString();
        final AuthRequestFields<String, JsonObject>
                authRequestFields = new AuthRequestFields<String, JsonObject>(NetworkMethodTypes.POST, url, payload, null,
                IliRequestTags.TEMP_UPDATE_PROFILE, JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // Parses exactly as sign-up does: any new token is stored, and the user id is
                // returned.
                return getIdFromResponse(response.getData());
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void cancelAccount(final Map<String, String> tokens,
                              final NetworkResponseHandler<Map<String, Object>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("cancel")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .appendEncodedPath(language)
                .build().toString();
        // Only tokens are sent. A null or empty token map gives the body {}.
        final Map<String, Object> data = new HashMap<>();
        if (tokens != null && !tokens.isEmpty()) {
            data.put("tokens", tokens);
        }
        final Gson gson = IliApplication.gson();
        final String payload = gson.toJsonTree(data).toString();

        final AuthRequestFields<Map<String, Object>, JsonObject>
                authRequestFields = new AuthRequestFields<Map<String, Object>, JsonObject>(NetworkMethodTypes.POST, url, payload, null,
                IliRequestTags.CANCEL_ACCOUNT, JsonObject.class) {
            @Override
            public Map<String, Object> returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // The handler receives a map with exactly two entries: "account_state" as an
                // AccountState and "message" as text. A missing "message" makes getAsJsonPrimitive
                // return null and the call throw.
                final JsonObject data = response.getData();
                final Map<String, Object> map = new HashMap<>();
                map.put("account_state", gson.fromJson(data.getAsJsonObject("account_state"), AccountState.class));
                map.put("message", data.getAsJsonPrimitive("message").getAsString());

                return map;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    // ----------------- ILI CREDITS API PART -----------------------------------------
    @Override
    public void getVideoVoteCount(final String videoId, final NetworkResponseHandler<String> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        // The language is in the path, while the video and app ids travel in the body.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("votes_count")
                .appendEncodedPath(language)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("videoId", new JsonPrimitive(videoId));
        object.add("appId", new JsonPrimitive(appId));
        final String json = object.toString();

        final AuthRequestFields<String, JsonObject> authRequestFields = new AuthRequestFields<String, JsonObject>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.GET_VIDEO_VOTE_COUNT, JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // The "votes" value is returned as text, so a number 12 becomes "12".
                return response.getData().get("votes").getAsString();
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void voteOnVideo(final String videoId, final Boolean credits, final NetworkResponseHandler<CreditsResponse<Map>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String userId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("vote")
                .appendEncodedPath(language)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("appId", new JsonPrimitive(appId));
        object.add("userId", new JsonPrimitive(userId));
        object.add("videoId", new JsonPrimitive(videoId));
        // credits is sent as a JSON boolean only when non-null. When null, the key is absent.
        if (credits != null) {
            object.add("credits", new JsonPrimitive(credits));
        }

        final String json = object.toString();

        // CreditsAuthRequestFields is used raw with Map.class as the data type, so the compiler
        // does not check the handler's CreditsResponse<Map> type.
        final CreditsAuthRequestFields authRequestFields = new CreditsAuthRequestFields<>(
                NetworkMethodTypes.POST, url, json, null, /* headers */
                IliRequestTags.VOTE_ON_VIDEO,
                Map.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    // forgetPassword
    @Override
    public void forgetPassword(final String email, final NetworkResponseHandler<String> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("forget_password")
                .appendEncodedPath(appId)
                .build().toString();

        // Only the email is sent, and the reply data is read as a String.
        final JsonObject object = new JsonObject();
        object.add("email", new JsonPrimitive(email));
        final String json = object.toString();
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.FORGET_PASSWORD, String.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public Locations getLocations() throws IOException {
        // Unlike the rest of the class, this method blocks. Downloader.retrieveData returns the
        // body bytes on the calling thread, and an IOException goes to the caller.
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("location")
                .appendEncodedPath("list")
                .appendEncodedPath(appId)
                .build().toString();

        final byte[] bytes = Downloader.retrieveData(url);
        // new String(bytes) decodes with the platform's default charset. The reply must be a JSON
        // array of Location objects. Arrays.asList gives a fixed-size list backed by that array.
        final String json = new String(bytes);
        final Location[] loc =
                IliApplication.gson().fromJson(json, Location[].class);

        final Locations locations = new Locations();
        locations.setLocations(Arrays.asList(loc));

        return locations;
    }

    // getAppHasProfileAndAuthentication
    @Override
    public void getAppHasProfileAndAuthentication(final NetworkResponseHandler<Map> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("app_type")
                .appendEncodedPath(appId)
                .build().toString();

        // The app_type path takes only the app id, and the reply data is passed on as a raw Map.
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_APP_HAS_PROFILE_AND_AUTHENTICATION, Map.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getAuthentication(final NetworkResponseHandler<AuthenticationPage> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("pages")
                .appendEncodedPath("authentication_page")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        // A POST with no body. The reply data is mapped to AuthenticationPage.
        final SimpleAuthRequestFields authRequestFields
                = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, null, null,
                IliRequestTags.GET_AUTHENTICATION, AuthenticationPage.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void checkToken(final NetworkResponseHandler<Void> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String languageCode = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("check")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .appendEncodedPath(languageCode)
                .build().toString();
        // The token check returns no value. Its only effect is through processTokenResponse, which
        // may replace the stored token.
        final AuthRequestFields<Void, JsonObject>
                authRequestFields = new AuthRequestFields<Void, JsonObject>(NetworkMethodTypes.POST, url, null, null,
                IliRequestTags.CHECK_TOKEN, JsonObject.class) {
            @Override
            public Void returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                processTokenResponse(response.getData());
                // Null is the only value a Void result can have.
                return null;
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    private void processTokenResponse(final JsonObject checkResponse) {
        // The token is stored only when it is present and a primitive. An absent token or JSON
        // null leaves the stored one unchanged.
        final JsonElement tokenResponse = checkResponse.get("token");
        if (tokenResponse != null && tokenResponse.isJsonPrimitive()) {
            IliApplication.getInstance().getPreferencesManager().setToken(tokenResponse.getAsJsonPrimitive().getAsString());
        }
    }

    @Override
    public void registerNotifications(final String googleKey, final NetworkResponseHandler<Void> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("android")
                .appendEncodedPath("register")
                .build().toString();

        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String uniqueId = IliApplication.getInstance().getPreferencesManager().getUniqueId();
        // A stored unique id takes precedence. Without one, googleKey serves as uniqueId too, so
        // deviceId and uniqueId then carry the same value.
        final String realUniqueId = uniqueId == null ? googleKey : uniqueId;

        final Gson gson = IliApplication.gson();

        final Map<String, String> data = new HashMap<>();
        data.put("appId", appId);
        data.put("memberId", loginId);
        data.put("deviceId", googleKey);
        data.put("uniqueId", realUniqueId);

        final String json;
        try {
            json = KEY + URLEncoder.encode(gson.toJson(data), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            //will never happen
            throw new RuntimeException("This should never happen");
        }
        // The TypeToken names String while the result type is Void. returnFromJson below supplies
        // the value, so the token's type is not what the handler receives.
        final CmsRequestFields<Void> cmsRequestFields = new CmsRequestFields<Void>(NetworkMethodTypes.POST, url, json, null,
                new TypeToken<String>() {
                }.getType(),
                IliRequestTags.REGISTER_NOTIFICATIONS) {
            @Override
            public Void returnFromJson(final Gson gson, final String json) {
                final JsonParser parser = new JsonParser();
                // An empty reply skips all checks. Otherwise the reply must be an object with
                // "_id", and a non-empty id causes googleKey to be stored as the notification
                // device id. The handler receives null in both cases.
                if (json.length() > 0) {
                    final JsonObject response = (JsonObject) parser.parse(json);
                    final String id = response.getAsJsonPrimitive("_id").getAsString();
                    if (id.length() > 0) {
                        IliApplication.getInstance().getPreferencesManager().setNotificationDeviceId(googleKey);
                    }
                }
                return null;
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getProfilePage(final NetworkResponseHandler<ProfilePage> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String languageCode = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("pages")
                .appendEncodedPath("profile_page")
                .appendEncodedPath(appId)
                .appendEncodedPath(languageCode)
                .build().toString();

        // Uses the TEMP_GET_PROFILE_DATA tag, the same tag tempGetProfileData uses. The reply data
        // is mapped to ProfilePage.
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.TEMP_GET_PROFILE_DATA,
                ProfilePage.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void tempGetProfileData(final NetworkResponseHandler<ProfileData> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("get")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .appendEncodedPath(language)
                .build().toString();

        // Fetches the user's profile values by app, login and language. The reply data is mapped
        // to ProfileData.
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.TEMP_GET_PROFILE_DATA, ProfileData.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getTopGiverList(final String contentType, int limitCount,
                                final NetworkResponseHandler<TopPeople> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        // limitCount becomes a decimal path segment, so 10 makes the URL end in "/10" after the
        // content type.
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("top_givers_list")
                .appendEncodedPath(appId)
                .appendEncodedPath(contentType)
                .appendEncodedPath(Integer.toString(limitCount))
                .build().toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_TOP_GIVER_LIST,
                TopPeople.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getProfilePicAndNicknameById(final String userId, final NetworkResponseHandler<String[]> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("member")
                .appendEncodedPath("profileimage")
                .appendEncodedPath(userId)
                .build().toString();

        final CmsRequestFields<String[]> cmsRequestFields = new CmsRequestFields<String[]>(NetworkMethodTypes.GET, url, null, null,
                new TypeToken<String[]>() {
                }.getType(),
                IliRequestTags.GET_PROFILE_PIC_AND_NICKNAME_BY_ID) {
            @Override
            public String[] returnFromJson(final Gson gson, final String json) {
                final JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                // Returns a two-element array in a fixed order: index 0 is "image" and index 1 is
                // "nickName". If either key is missing, get returns null and getAsString throws.
                return new String[]{jsonObject.get("image").getAsString(), jsonObject.get("nickName").getAsString()};
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getUserStats(final NetworkResponseHandler<CoinsStats> responseHandler) {
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("get_user_stats")
                .build().toString();
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();

        final JsonObject object = new JsonObject();
        object.add("appId", new JsonPrimitive(appId));
        object.add("userId", new JsonPrimitive(loginId));
        final String json = object.toString();

        // SimpleCreditsAuthRequestFields takes no result class here, and the handler expects
        // CoinsStats.
        final SimpleCreditsAuthRequestFields authRequestFields = new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.GET_USER_STATS);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getStoreProducts(final StoreProductType productType,
                                 final NetworkResponseHandler<List<String>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("get_inapp_products")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        final AuthRequestFields<List<String>, JsonObject> authRequestFields = new AuthRequestFields<List<String>, JsonObject>(
                NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_STORE_PRODUCTS, JsonObject.class) {
            @Override
            public List<String> returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                final JsonObject data = response.getData();
                JsonElement skuData = null;
                // IN_APP reads "googleplay" and SUBSCRIBE reads "googleplay_subscriptions". Any
                // other type, or a missing key, gives null rather than an empty list.
                if (productType.equals(StoreProductType.IN_APP)) {
                    skuData = data.get("googleplay");
                } else if (StoreProductType.SUBSCRIBE.equals(productType)) {
                    skuData = data.get("googleplay_subscriptions");
                }
                final Type type = new TypeToken<List<String>>() {
                }.getType();
                if (skuData != null) {
                    return gson.fromJson(skuData, type);
                }
                return null;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getPurchaseHistory(final NetworkResponseHandler<OrderData[]> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String userId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("get_purchases")
                .appendEncodedPath(appId)
                .appendEncodedPath(userId)
                .appendEncodedPath(language)
                .build().toString();
        Log.i(TAG, "purchaseHistory request: " + url);
        // Both purchase kinds, "inapp" and "sms_billing", are requested in one body.
        final JsonArray typesArray = new JsonArray();
        typesArray.add(new JsonPrimitive("inapp"));
        typesArray.add(new JsonPrimitive("sms_billing"));

        final JsonObject object = new JsonObject();
        object.add("types", typesArray);
        final String json = object.toString();

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.GET_PURCHASE_HISTORY, OrderData[].class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getSmsBundles(final NetworkResponseHandler<ArrayList<SmsBundle>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("get_sms_billing_bundles")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();

        final AuthRequestFields<ArrayList<SmsBundle>, JsonArray> authRequestFields = new AuthRequestFields<ArrayList<SmsBundle>, JsonArray>(
                NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_SMS_BUNDLES, JsonArray.class) {
            @Override
            public ArrayList<SmsBundle> returnFromJson(final Gson gson, final GeneralResponse<JsonArray> response) {
                final JsonArray array = response.getData();
                ArrayList<SmsBundle> bundles = new ArrayList<>();

                // Each array element becomes one SmsBundle, in response order. An empty array
                // gives an empty list.
                for (int i = 0; i < array.size(); i++) {
                    bundles.add(gson.fromJson(array.get(i), SmsBundle.class));
                }

                return bundles;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void buySmsBundle(final String bundleId, final NetworkResponseHandler<ArrayList<SmsContent>> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("purchase_sms")
                .appendEncodedPath(language)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("appId", new JsonPrimitive(appId));
        object.add("userId", new JsonPrimitive(loginId));
        object.add("bundleId", new JsonPrimitive(bundleId));

        AuthRequestFields<ArrayList<SmsContent>, JsonObject> authRequestFields
                = new AuthRequestFields<ArrayList<SmsContent>, JsonObject>(NetworkMethodTypes.POST, url, object.toString(), null,
                IliRequestTags.BUY_SMS_BUNDLE, JsonObject.class) {
            @Override
            public ArrayList<SmsContent> returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                // The data object's "messages" array is converted element by element. A reply
                // without it makes getAsJsonArray return null and size() throw.
                final JsonArray messages = response.getData().getAsJsonArray("messages");
                final ArrayList<SmsContent> contents = new ArrayList<>();
                for (int i = 0; i < messages.size(); i++) {
                    contents.add(gson.fromJson(messages.get(i), SmsContent.class));
                }
                return contents;
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void buyReverseSmsBundle(final String bundleId, final NetworkResponseHandler<CoinsStats> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("purchase_reverse_sms")
                .appendEncodedPath(language)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("appId", new JsonPrimitive(appId));
        object.add("userId", new JsonPrimitive(loginId));
        object.add("bundleId", new JsonPrimitive(bundleId));
        final String json = object.toString();
        Log.i(TAG, "Sms reverse buy: " + url);

        // Same body shape as buySmsBundle, but posted to "purchase_reverse_sms" and handed to a
        // handler expecting CoinsStats rather than messages.
        final SimpleCreditsAuthRequestFields authRequestFields
                = new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.BUY_REVERSE_SMS_BUNDLE);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getShortlinkUrlPayload(final Uri url, final NetworkResponseHandler<Map> responseHandler) {
        final String requestUrl = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("shortlinks")
                .appendEncodedPath("read")
                .build().toString();

        final JsonObject object = new JsonObject();
        // The full URI text, scheme included, is sent as the "url" field.
        object.add("url", new JsonPrimitive(url.toString()));
        final String json = object.toString();
        Log.i(TAG, "Shortlink read: " + requestUrl);

        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, requestUrl, json, null,
                IliRequestTags.GET_SHORT_LINK_URL_PAYLOAD, Map.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getBalanceConfig(final NetworkResponseHandler<BalanceConfig> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("get_config")
                .appendEncodedPath(appId)
                .appendEncodedPath(language)
                .build().toString();
        final SimpleAuthRequestFields authRequestFields
                = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_BALANCE_CONFIG, BalanceConfig.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void savePurchaseSku(final Purchase purchase,
                                final NetworkResponseHandler<CoinsStats> responseHandler) {
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("purchase_android")
                .build().toString();
        // The purchase's original JSON and its signature are sent as plain JSON strings. The
        // original JSON is therefore escaped inside the body rather than nested as an object.
        final String data = purchase.getOriginalJson();
        final String signature = purchase.getSignature();
        final JsonObject object = new JsonObject();
        object.add("data", new JsonPrimitive(data));
        object.add("signature", new JsonPrimitive(signature));
        final String json = object.toString();

        final SimpleCreditsAuthRequestFields authRequestFields
                = new SimpleCreditsAuthRequestFields(
                NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.SAVE_PURCHASE_SKU);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public int uploadVideo(final String videoUploadUri, final File videoFile) {
        // Returns -1 without any network call when the file is null or not a regular file.
        // Otherwise it returns the HTTP status, or -1 when an exception occurs before the status
        // is read.
        if (videoFile == null) {
            return -1;
        }

        if (!videoFile.isFile()) {
            Log.e("uploadFile", "Source File not exist :" + videoFile.getAbsolutePath());
            return -1;
        }

        int statusCode = -1;
        try {
            final FileInputStream inputStream = new FileInputStream(videoFile);

            final URL url = new URL(videoUploadUri);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // One PUT carries the whole file as video/mp4, with Content-Length set from the file
            // size.
            conn.setRequestMethod("PUT");

            conn.setRequestProperty("Content-Length", Long.toString(videoFile.length()));
            conn.setRequestProperty("Content-Type", "video/mp4");

            // setFixedLengthStreamingMode(long) exists from API 19 (KITKAT). On older levels this
            // call is skipped, and the body is not sent in fixed-length streaming mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                conn.setFixedLengthStreamingMode(videoFile.length());
            }

            final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // Each read is sized by available(), capped at 1024 * 1024 bytes (1 MiB). The loop
            // writes what was read and stops once a read returns zero or less. A 3 MiB file whose
            // available() reports the full remainder goes out in three 1 MiB writes.
            int bytesAvailable = inputStream.available();

            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = inputStream.read(buffer, 0, bufferSize);


            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);

                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }

            // getResponseCode completes the request and waits for the server's answer. The streams
            // are closed only after that.
            statusCode = conn.getResponseCode();

            inputStream.close();
            dos.flush();
            dos.close();
        } catch (final MalformedURLException ex) {
            Log.e("Upload video to vimeo", "error: " + ex.getMessage(), ex);
        } catch (final Exception e) {
            Log.e("Upload video to vimeo", "Exception : "
                    + e.getMessage(), e);
        }
        return statusCode;
    }

    @Override
    public long checkVimeoUpload(final String videoUploadUri) throws IOException {
        // 0 is returned when no Range header comes back.
        long retry = 0;
        final URL url = new URL(videoUploadUri);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setReadTimeout(15000); //ms
        conn.setConnectTimeout(15000); //ms
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("PUT");
        conn.addRequestProperty("Content-Range", "bytes */*");
        try {
            final String header = conn.getHeaderField("Range");
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException(conn.getResponseMessage());
            }

            // The resume offset is the text after the last '-' in the Range header. For example,
            // "bytes=0-1048575" gives 1048575. The response code is checked first, so an error
            // status throws before the header is parsed. No Range header means nothing has
            // arrived yet.
            if (header != null) {
                retry = Long.parseLong(header.substring(header.lastIndexOf("-") + 1));
            }
        } finally {
            // The connection is released in finally, whether parsing succeeds or an IOException or
            // NumberFormatException is thrown.
            conn.disconnect();
        }

        return retry;
    }

    @Override
    public void createVimeoUploadTicket(final Long fileSize,
                                        final NetworkResponseHandler<UploadTicket> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("vimeo")
                .appendEncodedPath("android")
                .appendEncodedPath("create")
                .appendEncodedPath("streaming")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .appendEncodedPath(language)
                .toString();

        // A null fileSize sends no body at all. Otherwise the body is {"size":N}, e.g.
        // {"size":1048576}.
        String json = null;
        if (fileSize != null) {
            final JsonObject object = new JsonObject();
            object.add("size", new JsonPrimitive(fileSize));
            json = object.toString();
        }
        final SimpleAuthRequestFields authRequestFields
                = new SimpleAuthRequestFields<>(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.CREATE_VIMEO_UPLOAD_TICKET, UploadTicket.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void completeVimeoUpload(final String ticketId,
                                    final NetworkResponseHandler<String> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("vimeo")
                .appendEncodedPath("android")
                .appendEncodedPath("complete")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .appendEncodedPath(language)
                .toString();
        final JsonObject object = new JsonObject();
        // The ticket id travels under "complete_payload", and the reply's "video_id" string
        // becomes the result.
        object.add("complete_payload", new JsonPrimitive(ticketId));
        final String json = object.toString();

        final AuthRequestFields<String, JsonObject> authRequestFields
                = new AuthRequestFields<String, JsonObject>(
                NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.COMPLETE_VIMEO_UPLOAD,
                JsonObject.class) {
            @Override
            public String returnFromJson(final Gson gson, final GeneralResponse<JsonObject> response) {
                return response.getData().getAsJsonPrimitive("video_id").getAsString();
            }
        };
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void uploadVideoInformationToIliServer(final String data, final String videoId,
                                                  final NetworkResponseHandler<Boolean> responseHandler) {
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("video")
                .appendEncodedPath("save")
                .build().toString();
        // The caller's data string is embedded as a JSON string value, so it is escaped rather
        // than merged. The map is then form-encoded behind KEY.
        final Map<String, String> data2 = new HashMap<>();
        data2.put("data", data);
        data2.put("videoId", videoId);
        final Gson gson = IliApplication.gson();

        final String json;
        try {
            json = KEY + URLEncoder.encode(gson.toJson(data2), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            //will never happen
            throw new RuntimeException("This should never happen");
        }

        final CmsRequestFields<Boolean> cmsRequestFields = new CmsRequestFields<Boolean>(NetworkMethodTypes.POST, url, json, null,
                new TypeToken<Boolean>() {
                }.getType(),
                IliRequestTags.UPLOAD_VIDEO_INFORMATION_TO_ILI_SERVER) {
            @Override
            public Boolean returnFromJson(final Gson gson, final String json) {
                final JsonParser parser = new JsonParser();
                // The reply must be an object with a boolean "status", and that value is the
                // result.
                return parser.parse(json).getAsJsonObject().getAsJsonPrimitive("status").getAsBoolean();
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void exchangeCoinsWithCredits(final int amount, final NetworkResponseHandler<CoinsStats> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("coins_to_credits")
                .appendEncodedPath(language)
                .build().toString();

        final JsonObject object = new JsonObject();
        object.add("appId", new JsonPrimitive(appId));
        object.add("userId", new JsonPrimitive(loginId));
        // The coin amount is sent as a JSON integer, with the app and login ids beside it.
        object.add("coins", new JsonPrimitive(amount));
        final String json = object.toString();

        final SimpleCreditsAuthRequestFields authRequestFields
                = new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.EXCHANGE_COINS_WITH_CREDITS);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getExchangeRate(final NetworkResponseHandler<Map> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("get_rates")
                .appendEncodedPath(appId)
                .build().toString();

        // Only the app id is in the path, and the rates come back as a raw Map.
        final SimpleAuthRequestFields authRequestFields = new SimpleAuthRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                IliRequestTags.GET_EXCHANGE_RATE, Map.class);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void buyEmoticons(final String channelId, final int amount, String url, final String emoticonId,
                             final String value, final NetworkResponseHandler<CoinsStats> responseHandler) {
        // Cuts the last "_" part before the extension, so "heart_2x.png" becomes "heart.png". With
        // no dot, extensionIndex is -1, lastIndexOf returns -1 and the url is unchanged. With no
        // underscore before the dot, it is also unchanged. If the file name has no underscore, an
        // underscore in an earlier path part is found instead.
        final int extensionIndex = url.lastIndexOf(".");
        final int emoticonIndex = url.lastIndexOf("_", extensionIndex);
        if (emoticonIndex != -1) {
            final String newUrl = url.substring(0, emoticonIndex);
            url = newUrl + url.substring(extensionIndex);
        }
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String requestUrl = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("credits")
                .appendEncodedPath("gift")
                .appendEncodedPath(language)
                .build().toString();

        final JsonObject emoticon = new JsonObject();
        emoticon.add("url", new JsonPrimitive(url));
        // A null emoticonId adds "name" as JSON null instead of leaving the key out.
        emoticon.add("name", emoticonId == null ? null : new JsonPrimitive(emoticonId));
        emoticon.add("value", new JsonPrimitive(value));

        // One item is sent per call, {"count":amount,"emoticon":{...}}, inside a single-element
        // "emoticons" array.
        final JsonObject item = new JsonObject();
        item.add("count", new JsonPrimitive(amount));
        item.add("emoticon", emoticon);

        final JsonArray items = new JsonArray();
        items.add(item);

        final JsonObject data = new JsonObject();
        data.add("appId", new JsonPrimitive(appId));
        data.add("userId", new JsonPrimitive(loginId));
        // channelId is sent under the key "livestreamId".
        data.add("livestreamId", new JsonPrimitive(channelId));

        data.add("emoticons", items);
        final String json = data.toString();

        final SimpleCreditsAuthRequestFields authRequestFields
                = new SimpleCreditsAuthRequestFields(NetworkMethodTypes.POST, requestUrl, json, null,
                IliRequestTags.BUY_EMOTICONS);
        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getLiveStream(final String livestreamId, final NetworkResponseHandler<Node> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String loginId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        // Here "_dt" carries the timestamp, while the tile lists use "dt".
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("livestream")
                .appendEncodedPath(appId)
                .appendEncodedPath(loginId)
                .appendEncodedPath(livestreamId)
                .appendQueryParameter("lang", language)
                .appendQueryParameter("_dt", "" + System.currentTimeMillis())
                .build().toString();
        final CmsRequestFields<Node> cmsRequestFields = new CmsRequestFields<Node>(NetworkMethodTypes.GET, url, null, null,
                new TypeToken<Node>() {
                }.getType(),
                IliRequestTags.GET_LIVESTREAM) {
            @Override
            public Node returnFromJson(final Gson gson, String json) {
                // An empty string for "emoticons" is rewritten to an empty array, so
                // "emoticons":"" becomes "emoticons":[] and can bind to an array-typed field. Only
                // this exact spacing matches.
                if (json.contains("\"emoticons\":\"\"")) {
                    json = json.replace("\"emoticons\":\"\"", "\"emoticons\":[]");
                }
                Log.e("result", json);
                final JsonParser parser = new JsonParser();
                // The text is parsed twice: once as a raw tree, to reach each square's "data"
                // object, and once by Gson into LiveStream. The raw "streamSquare" array and
                // getStreamSquares() are both indexed by i, so both must list the squares in the
                // same order.
                final JsonObject root = (JsonObject) parser.parse(json);
                final LiveStream liveStream = gson.fromJson(json, LiveStream.class);
                liveStream.scaleImages();
                // The livestream becomes the root node. Its squares add children in array order,
                // and null squares are skipped.
                final Node parent = new Node(liveStream.getId(), "livestream", liveStream);
                final Square[] streamSquares = liveStream.getStreamSquares();
                if (streamSquares != null) {
                    for (int i = 0; i < streamSquares.length; i++) {
                        final Square streamSquare = streamSquares[i];
                        if (streamSquare != null) {
                            // A "tile" square adds one Tile child built from the square's link id,
                            // link target and title. No data is read from the raw JSON for it.
                            if ("tile".equals(streamSquare.getLinkto())) {
                                final Tile tile = new Tile();
                                tile.setId(streamSquare.getLinkId());
                                tile.setLinkTo(streamSquare.getLinkToId());
                                tile.scaleImages();
                                tile.setTitle(streamSquare.getTitle());
                                final Node child = new Node(tile.getId(), "tile", tile);
                                parent.addChild(child);
                            } else if ("page".equals(streamSquare.getLinkto()) || ("menu".equals(streamSquare.getLinkto()))) {
                                // "page" and "menu" squares pass their raw data object to the
                                // cache tree's parsePage along with parent. A fresh set is made
                                // for each square.
                                final JsonObject jsonObject = root.getAsJsonArray("streamSquare").get(i).getAsJsonObject().getAsJsonObject("data");
                                final HashSet<Object[]> pageLinkTos = new HashSet<>();
                                IliApplication.getInstance().getCacheTree().parsePage(parent, jsonObject, pageLinkTos, gson);
                            } else {
                                // Any other link type is read as a Tiles list. The list becomes a
                                // child typed by the square's link value, and each of its tiles
                                // becomes a grandchild typed "tile".
                                final JsonObject asJsonObject = root.getAsJsonArray("streamSquare").get(i).getAsJsonObject().getAsJsonObject("data");
                                final Tiles tiles = gson.fromJson(asJsonObject, Tiles.class);
                                tiles.scaleImages();
                                tiles.setTitle(streamSquare.getTitle());
                                final Node child = new Node(tiles.getId(), streamSquare.getLinkto(), tiles);
                                parent.addChild(child);
                                for (final Tile tile : tiles.getTilesList()) {
                                    final Node grandChild = new Node(tile.getId(), "tile", tile);
                                    child.addChild(grandChild);
                                    tile.scaleImages();
                                }
                            }
                        }
                    }
                }
                return parent;
            }
        };

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void phoneSubscribe(final Map<String, String> tokens,
                               final Map<String, Object> fields,
                               final NetworkResponseHandler<JsonObject> responseHandler) {
        final String appId = IliApplication.getInstance().getPreferencesManager().getAppId();
        final String userid = IliApplication.getInstance().getPreferencesManager().getLoginId();
        final String language = IliApplication.getInstance().getPreferencesManager().getLanguageCode();
        final String url = Uri.parse(mAuthURL).buildUpon()
                .appendEncodedPath("user_data")
                .appendEncodedPath("subscribe")
                .appendEncodedPath(appId)
                .appendEncodedPath(userid)
                .appendEncodedPath(language)
                .build().toString();

        // Null or empty tokens and fields are omitted, so with neither present the body is {}.
        final Map<String, Object> data = new HashMap<>();

        if (tokens != null && !tokens.isEmpty()) {
            data.put("tokens", tokens);
        }

        if (fields != null && !fields.isEmpty()) {
            data.put("fields", fields);
        }

        final Gson gson = IliApplication.gson();
        final String json = gson.toJsonTree(data).toString();
        final SimpleAuthRequestFields authRequestFields
                = new SimpleAuthRequestFields<>(
                NetworkMethodTypes.POST, url, json, null,
                IliRequestTags.PHONE_SUBSCRIPTION, JsonObject.class);

        IliRequestGenerator.getInstance().getRequesterInitiator().createAuthRequest(authRequestFields, responseHandler);
    }

    @Override
    public void getDynamicManifest(final String url, final NetworkResponseHandler<DynamicManifest> responseHandler) {
        // Each "<userId>" placeholder in the given URL is replaced with the login id. The URL is
        // otherwise used as given and is not based on mCmsURL.
        final String formattedUrl = url.replace("<userId>", IliApplication.getInstance().getPreferencesManager().getLoginId());

        // The class-literal constructor is used instead of a TypeToken, and the reply maps
        // directly to DynamicManifest.
        final CmsRequestFields<DynamicManifest> cmsRequestFields = new CmsRequestFields<>(
                NetworkMethodTypes.GET, formattedUrl, null, null,
                DynamicManifest.class,
                IliRequestTags.GET_DYNAMIC_MANIFEST);

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

    @Override
    public void getInAppLiveStreaming(final String livestreamId, final NetworkResponseHandler<InAppStreamDetails> responseHandler) {
        // The livestream id alone identifies the stream. No app id, login id or language is sent.
        final String url = Uri.parse(mCmsURL).buildUpon()
                .appendEncodedPath("app")
                .appendEncodedPath("livestreaming")
                .appendEncodedPath(livestreamId)
                .build().toString();

        final CmsRequestFields<InAppStreamDetails> cmsRequestFields = new CmsRequestFields<>(NetworkMethodTypes.GET, url, null, null,
                InAppStreamDetails.class,
                IliRequestTags.GET_IN_APP_LIVE_STREAMING);

        IliRequestGenerator.getInstance().getRequesterInitiator().createCmsRequest(cmsRequestFields, responseHandler);
    }

}
