/*
 * Declares the app's server calls. Most return nothing and report through a
 * NetworkResponseHandler, whose type argument is the type handed to onSuccess. getLocations,
 * uploadVideo and checkVimeoUpload instead return their result directly, so the caller waits for
 * it. uploadImage and uploadProfilePicture can also throw ImageProcessingException at call time.
 */
package com.zalsatix.network;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.zalsatix.billing.lib.Purchase;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.authentication.verification.VerificationFields;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.SmsBundle;
import com.zalsatix.eventbrowser.balance.SmsContent;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;
import com.zalsatix.eventbrowser.notifications.NotificationEntry;
import com.zalsatix.eventbrowser.notifications.NotificationHistoryItem;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicManifest;
import com.zalsatix.model.AuthRequest;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Settings;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.AuthenticationPage;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;
import com.zalsatix.model.jsonobjects.BannedUserInfo;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.model.jsonobjects.InAppStreamDetails;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.model.top_giver.TopPeople;
import com.zalsatix.utils.vimeo.UploadTicket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every call to the CMS and auth servers; IliWebRequester is the implementation.
 */
public interface RequestMethods {

    /**
     * Takes the id a handler received in onRequestAddedToQueue.
     */
    void cancelRequest(int requestId);

    /**
     * lastUpdate is passed as a string, unlike the Date taken by getEvents and getLivestreamEvent.
     */
    void getAllData(String lastUpdate, NetworkResponseHandler<Tree> responseHandler);

    void loadSettings(NetworkResponseHandler<Settings> responseHandler);

    void tempGetProfileBase(NetworkResponseHandler<Profile> responseHandler);

    void getProfile(NetworkResponseHandler<Profile> responseHandler);

    void listBadges(NetworkResponseHandler<List<NotificationEntry>> responseHandler);

    void getNotificationHistory(NetworkResponseHandler<List<NotificationHistoryItem>> responseHandler);

    void clearNotificationHistory(NetworkResponseHandler<Object> responseHandler);

    /**
     * The answer is handed over as a raw JsonObject for the caller to read.
     */
    void deleteSingleNotification(String id, NetworkResponseHandler<JsonObject> responseHandler);

    void removePushNotification(String key, String value, NetworkResponseHandler<JsonObject> responseHandler);

    /**
     * A Set, so each square id appears once; counts come back as a HashMap of String keys to Long
     * values.
     */
    void getSquaresBatchViewCounts(Set<String> squareIds, NetworkResponseHandler<HashMap<String, Long>> responseHandler);

    /**
     * getStaticList takes forScreen without a Date; both yield Tiles.
     */
    void getEvents(String forScreen, Date date, NetworkResponseHandler<Tiles> responseHandler);

    void getStaticList(String forScreen, NetworkResponseHandler<Tiles> responseHandler);

    void getCatList(String catId, NetworkResponseHandler<Tiles> responseHandler);

    void getLivestreamEvent(String streamId, Date date, NetworkResponseHandler<Tiles> responseHandler);

    void getAppIdFromPin(String uriPin, NetworkResponseHandler<String> responseHandler);

    void getBannedUserInfo(String channelName, String uuid, NetworkResponseHandler<BannedUserInfo> responseHandler);

    /**
     * onSuccess receives only a JsonNull, so for this hit and the three below the handler only
     * tells completion from failure.
     */
    void sendVideoHit(String squareId, NetworkResponseHandler<JsonNull> responseHandler);

    void sendPictureHit(String pictureId, NetworkResponseHandler<JsonNull> responseHandler);

    void sendLivestreamViewHit(String livestreamId, NetworkResponseHandler<JsonNull> responseHandler);

    void sendLivestreamViewHitLive(String livestreamId, NetworkResponseHandler<JsonNull> responseHandler);

    /**
     * Live and total view counts are separate calls, each delivering a Long.
     */
    void getLivestreamLiveViews(String streamId, NetworkResponseHandler<Long> responseHandler);

    void getLivestreamTotalViews(String streamId, NetworkResponseHandler<Long> responseHandler);

    /**
     * Like, unlike and the like count all need both streamType and streamId.
     */
    void sendLivestreamLike(String streamType, String streamId, NetworkResponseHandler<JsonNull> responseHandler);

    void sendLivestreamUnlike(String streamType, String streamId, NetworkResponseHandler<JsonNull> responseHandler);

    void getLivestreamLikes(String streamType, String streamId, NetworkResponseHandler<Long> responseHandler);

    /**
     * Follow takes followId and unfollow keyId; both also take key.
     */
    void sendFollow(String followId, String key, NetworkResponseHandler<JsonNull> responseHandler);

    void sendUnfollow(String keyId, String key, NetworkResponseHandler<JsonNull> responseHandler);

    /**
     * Follows and favorites each arrive as a list of strings.
     */
    void getFollows(NetworkResponseHandler<List<String>> responseHandler);

    void getFavorites(NetworkResponseHandler<List<String>> responseHandler);

    /**
     * Takes field values as Objects and tokens as strings, like tempLogin and tempUpdateProfile;
     * the result is a single string.
     */
    void tempSignUp(HashMap<String, Object> data, HashMap<String, String> tokens, NetworkResponseHandler<String> responseHandler);

    void sendPinAuth(String path, String pin, NetworkResponseHandler<String> responseHandler);

    void tempLogin(HashMap<String, Object> data, HashMap<String, String> tokens, NetworkResponseHandler<String> responseHandler);

    void tempSignupWithSocialMedia(SocialAuthParams params, NetworkResponseHandler<String> responseHandler);

    void sendSocialMediaAuth(AuthRequest authRequest, NetworkResponseHandler<String> responseHandler);

    void requestVerification(HashMap<String, Object> fields, ValidationType validationType, NetworkResponseHandler<VerificationFields> responseHandler);

    void smsCodeVerification(String token, String tokenId, NetworkResponseHandler<String> responseHandler);

    /**
     * submitVerification takes tokens keyed by string; resendVerification and checkVerification
     * take lists of token ids, the last yielding a list of Booleans.
     */
    void submitVerification(HashMap<String, String> tokens, NetworkResponseHandler<JsonNull> responseHandler);

    void resendVerification(ArrayList<String> tokenIds, NetworkResponseHandler<JsonNull> responseHandler);

    void checkVerification(List<String> tokenIds, NetworkResponseHandler<List<Boolean>> responseHandler);

    /**
     * Throws ImageProcessingException from the call itself, so a caller handles that as well as
     * the handler's failure callbacks; uploadProfilePicture does the same.
     */
    void uploadImage(String jsonPayload, Bitmap image, NetworkResponseHandler<Boolean> responseHandler) throws ImageProcessingException;

    void uploadProfilePicture(Bitmap image, NetworkResponseHandler<Boolean> responseHandler) throws ImageProcessingException;

    void removeProfilePicture(NetworkResponseHandler<JsonObject> responseHandler);

    /**
     * Updates one field given by name and value and delivers a Profile.
     */
    void updateField(String fieldName, String value, NetworkResponseHandler<Profile> responseHandler);

    void getCountryCodes(NetworkResponseHandler<Map<String, CountryInfo>> responseHandler);

    void tempUpdateProfile(HashMap<String, Object> data, HashMap<String, String> tokens, NetworkResponseHandler<String> responseHandler);

    /**
     * Takes Map rather than HashMap for tokens and yields a raw map of String keys to Objects.
     */
    void cancelAccount(Map<String, String> tokens, NetworkResponseHandler<Map<String, Object>> responseHandler);

    void getVideoVoteCount(String videoId, NetworkResponseHandler<String> responseHandler);

    /**
     * credits is a boxed Boolean, so null can be passed. CreditsResponse is the type
     * CreditsAuthRequestFields yields: the data plus a CoinsStats.
     */
    void voteOnVideo(String videoId, Boolean credits, NetworkResponseHandler<CreditsResponse<Map>> responseHandler);

    void forgetPassword(String email, NetworkResponseHandler<String> responseHandler);

    /**
     * Returns its result directly, so the calling thread waits for it; I/O failures come out as
     * IOException, not through a handler.
     */
    Locations getLocations() throws IOException;

    /**
     * Delivers a raw Map, so callers cast its values themselves.
     */
    void getAppHasProfileAndAuthentication(NetworkResponseHandler<Map> responseHandler);

    void getAuthentication(NetworkResponseHandler<AuthenticationPage> responseHandler);

    /**
     * A Void handler can only get null in onSuccess, so only completion or failure carries
     * meaning; registerNotifications is the same.
     */
    void checkToken(NetworkResponseHandler<Void> responseHandler);

    void registerNotifications(String googleKey, NetworkResponseHandler<Void> responseHandler);

    void getProfilePage(NetworkResponseHandler<ProfilePage> responseHandler);

    void tempGetProfileData(NetworkResponseHandler<ProfileData> responseHandler);

    void getTopGiverList(String contentType, int limitCount, NetworkResponseHandler<TopPeople> responseHandler);

    /**
     * Delivers a String array, not a typed object, so callers depend on element positions.
     */
    void getProfilePicAndNicknameById(String userId, NetworkResponseHandler<String[]> responseHandler);

    void getUserStats(NetworkResponseHandler<CoinsStats> responseHandler);

    void getStoreProducts(StoreProductType productType, NetworkResponseHandler<List<String>> responseHandler);

    void getPurchaseHistory(NetworkResponseHandler<OrderData[]> responseHandler);

    void getSmsBundles(NetworkResponseHandler<ArrayList<SmsBundle>> responseHandler);

    /**
     * buySmsBundle yields SmsContent entries while buyReverseSmsBundle yields a CoinsStats for a
     * bundle id.
     */
    void buySmsBundle(String bundleId, NetworkResponseHandler<ArrayList<SmsContent>> responseHandler);

    void buyReverseSmsBundle(String bundleId, NetworkResponseHandler<CoinsStats> responseHandler);

    /**
     * Takes an android.net.Uri rather than a string and delivers a raw Map.
     */
    void getShortlinkUrlPayload(Uri url, NetworkResponseHandler<Map> responseHandler);

    void getBalanceConfig(NetworkResponseHandler<BalanceConfig> responseHandler);

    /**
     * Coin-related calls such as this, exchangeCoinsWithCredits and buyEmoticons all deliver a
     * CoinsStats.
     */
    void savePurchaseSku(Purchase purchase, NetworkResponseHandler<CoinsStats> responseHandler);

    /**
     * Runs on the calling thread and returns an int directly instead of using a handler.
     */
    int uploadVideo(String videoUploadUri, File videoFile);

    /**
     * Also synchronous: returns a long and throws IOException on I/O failure.
     */
    long checkVimeoUpload(String videoUploadUri) throws IOException;

    /**
     * fileSize is a boxed Long; the answer is an UploadTicket.
     */
    void createVimeoUploadTicket(Long fileSize, NetworkResponseHandler<UploadTicket> responseHandler);

    void completeVimeoUpload(String ticketId, NetworkResponseHandler<String> responseHandler);

    void uploadVideoInformationToIliServer(String data, String videoId, NetworkResponseHandler<Boolean> responseHandler);

    void exchangeCoinsWithCredits(int amount, NetworkResponseHandler<CoinsStats> responseHandler);

    void getExchangeRate(NetworkResponseHandler<Map> responseHandler);

    void buyEmoticons(String channelId, int amount, String url, String emoticonId, String value, NetworkResponseHandler<CoinsStats> responseHandler);

    void getLiveStream(String livestreamId, NetworkResponseHandler<Node> responseHandler);

    /**
     * Takes tokens and fields as separate maps and delivers a raw JsonObject.
     */
    void phoneSubscribe(Map<String, String> tokens, Map<String, Object> fields, NetworkResponseHandler<JsonObject> responseHandler);

    /**
     * Takes a full url rather than an id, unlike the neighbouring calls.
     */
    void getDynamicManifest(String url, NetworkResponseHandler<DynamicManifest> responseHandler);

    void getInAppLiveStreaming(String livestreamId, NetworkResponseHandler<InAppStreamDetails> responseHandler);
}
