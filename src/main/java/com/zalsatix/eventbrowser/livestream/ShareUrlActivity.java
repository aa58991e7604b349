/*
 * Handles an incoming link by asking the server to resolve it into a share target, then loads the
 * app's tree and opens the screen for the target node. The flow runs onCreate,
 * getShortLinkPayload, handleSuccess, then onTreeLoaded once the tree load calls back, with nodeId
 * and nodeType carried between the steps as fields. Failures along the way go through handleError,
 * which either closes this activity when another app screen is already open or restarts the splash
 * screen in a fresh task.
 */
package com.zalsatix.eventbrowser.livestream;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.eventbrowser.splash.TreeLoaded;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.Map;

public class ShareUrlActivity extends AppCompatActivity implements TreeLoaded {

    private static final String TAG = ShareUrlActivity.class.getName();
    private String nodeId;
    private String nodeType;
    /**
     * True when the app already had a current activity other than the splash screen when this
     * opened; handleError uses it to choose between just finishing and restarting the splash.
     */
    private boolean runningInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Opened Custom URL Activity");
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        Log.d(TAG, "URL: " + uri.toString());

        runningInBackground = false;
        IliActivity currentActivity = IliApplication.getInstance().getCurrentActivity();
        if (currentActivity != null && !(currentActivity instanceof SplashActivity)) {
            runningInBackground = true;
        }

        getShortLinkPayload(uri);
    }

    private void getShortLinkPayload(Uri uri) {
        IliApplication.getInstance().getIliRequester().getShortlinkUrlPayload(uri, new NetworkResponseHandler<Map>() {

            @Override
            public void onSuccess(Map response) {
                String targetId;
                String type;
                try {
                    String action = (String) response.get("action");

                    targetId = (String) response.get("targetId");
                    type = (String) response.get("type");
                    // Example: action "share", targetId "42", type "tile" passes; action "open" or
                    // any missing key is rejected, and a non-string value such as a numeric
                    // targetId fails the cast; both reach handleError.
                    if (targetId == null || type == null || action == null || !"share".equals(action)) {
                        throw new IllegalArgumentException();
                    }

                } catch (ClassCastException | IllegalArgumentException e) {
                    handleError();
                    return;
                }
                // The fields are set only after validation, so onTreeLoaded reads a checked id and
                // type.
                nodeId = targetId;
                nodeType = type;
                handleSuccess();
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {

            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleError();
            }
        });
    }

    private void handleSuccess() {
        String locationId = IliApplication.getInstance().getPreferencesManager().getLocationId();
        // The tree is loaded only when a non-empty location id is stored; without one the link
        // ends in the error path.
        if (locationId != null && !locationId.isEmpty()) {
            //Go to node
            IliApplication.getInstance().loadTree(this, true);
        } else {
            handleError();
        }
    }

    @Override
    public void onTreeLoaded() {
        Tree tree = IliApplication.getInstance().getCacheTree();
        // With no cached tree the activity just closes, without the splash fallback that
        // handleError gives.
        if (tree == null) {
            finish();
            return;
        }
        // "menu" is looked up as "page"; since generateIntent also reads nodeType, a menu link
        // then reaches the final branch and opens the page activity.
        nodeType = nodeType.equals("menu") ? "page":nodeType;
        Intent intent = generateIntent(tree.getNode(nodeId, nodeType));
        if (intent == null) {
            handleError();
            return;
        }
        startActivity(intent);
        finish();
    }

    private void handleError() {
        if (runningInBackground) {
            finish();
            return;
        }

        Intent i = new Intent(this, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
        // The existing task is cleared, so the app starts over from the splash screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private Intent generateIntent(Node node) {
        IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
        Intent intent = new Intent();
        // When the id is not found in the tree, the tree's home node opens in the page activity
        // instead; only when the home node is missing too is null returned.
        if (node == null) {
            Log.e(TAG, "HOME PAGE");
            Tree tree = IliApplication.getInstance().getCacheTree();
            Node homeNode = tree.getHomeNode();
            if (homeNode == null) {
                return null;
            }
            intent.setClass(this, dispatcher.getPageActivityClass());
            intent.putExtra("node", homeNode);
        } else if ("event".equals(nodeType)) {
            // "event", "tilist" and "catilist" all open the tile list activity; the boolean extras
            // tell the last two apart.
            intent.setClass(this, dispatcher.getTileListActivityClass());
            intent.putExtra("node", node);
        } else if ("tilist".equals(nodeType)) {
            intent.setClass(this, dispatcher.getTileListActivityClass());
            intent.putExtra("node", node);
            intent.putExtra("static_list", true);
        } else if ("catilist".equals(nodeType)) {
            intent.setClass(this, dispatcher.getTileListActivityClass());
            intent.putExtra("node", node);
            intent.putExtra("categories_list", true);
        } else if ("tile".equals(nodeType)) {
            intent.setClass(this, dispatcher.getTileActivityClass());
            intent.putExtra("node", node);
        } else if ("livestream".equals(nodeType)) {
            intent.setClass(this, dispatcher.getLiveStreamActivityClass());
            intent.putExtra("node", node);
        } else if("takePicture".equals(nodeType)) {
            // No screen of the app opens this type, so the link ends as an error.
            return null;
        } else {
            // Any unmatched type, including "page" and the renamed "menu", opens the page
            // activity.
            intent.setClass(this, dispatcher.getPageActivityClass());
            intent.putExtra("node", node);
        }
        // Applied to every intent this method returns.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
