/*
 * Writes each user event as one debug line under a single tag; every method builds that line from
 * its model arguments and none uses the Context it is given.
 */
package com.zalsatix.utils;

import android.content.Context;
import android.util.Log;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;

/**
 * Records user events. No analytics service is set up, so events only go to the log; an app can
 * plug in its own tracker through IliDispatcher.setAnalyticsTrackerClass.
 */
public class AnalyticsTracker {
    /**
     * The tag is the class's simple name.
     */
    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    /**
     * What was bought, for purchase events.
     */
    public interface PurchaseMetadata {
        /**
         * The price comes with its currency code given apart.
         */
        double getPrice();

        String getCurrencyCode();

        String getId();

        String getType();
    }

    public void trackLoginOrRegistration(Context context, AuthenticationType type) {
        Log.d(TAG, "login or registration: " + type);
    }

    public void trackInAppPurchase(Context context, PurchaseMetadata metadata) {
        // Fields go out as type, id, price, currency, split by single spaces; a null metadata
        // throws a NullPointerException here.
        Log.d(TAG, "purchase: " + metadata.getType() + " " + metadata.getId() + " "
                + metadata.getPrice() + " " + metadata.getCurrencyCode());
    }

    public void trackLivestreamView(Context context, LiveStream liveStream) {
        // Only the stream's id is logged.
        Log.d(TAG, "livestream view: " + liveStream.getId());
    }

    public void trackLivestreamChildPageView(Context context, LiveStream liveStream, int position, Node node, String title) {
        // The node is not logged; the page position and title follow the stream id.
        Log.d(TAG, "livestream " + liveStream.getId() + " page " + position + ": " + title);
    }

    public void trackLivestreamGiftOpen(Context context, LiveStream liveStream) {
        Log.d(TAG, "gift open: " + liveStream.getId());
    }

    public void trackLivestreamGiftSend(Context context, LiveStream liveStream, Emoticon emoticon, int count) {
        // The count follows an x, e.g. stream 7, emoticon "heart", count 3 logs "gift send: 7
        // heart x3".
        Log.d(TAG, "gift send: " + liveStream.getId() + " " + emoticon.getName() + " x" + count);
    }

    public void trackLivestreamGiftDismiss(Context context, LiveStream liveStream, Emoticon emoticon, int count) {
        // Same fields as a send; only the prefix differs.
        Log.d(TAG, "gift dismiss: " + liveStream.getId() + " " + emoticon.getName() + " x" + count);
    }
}
