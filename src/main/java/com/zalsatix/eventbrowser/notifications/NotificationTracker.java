package com.zalsatix.eventbrowser.notifications;

import com.google.gson.JsonObject;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the items that are new to the user (the server's badges) until they are visited, and
 * tells whether a square, page or tile should be shown as new.
 */
public class NotificationTracker {

    /**
     * New items by tree node id.
     */
    private Map<String, NotificationEntry> notifications = new HashMap<>();

    /**
     * One entry per item, in the same order. Duplicates are kept here.
     */
    public List<NotificationEntry> convertToNotificationEntries(List<NotificationNew> notificationNews) {
        final List<NotificationEntry> entries = new ArrayList<>();
        for (NotificationNew notificationNew : notificationNews) {
            entries.add(new NotificationEntry(notificationNew.getType(), notificationNew.getValue()));
        }
        return entries;
    }

    /**
     * Replaces the new items with the server's list.
     */
    public void createNotificationMap(List<NotificationEntry> entries) {
        // The map is filled aside and then swapped in whole. When two entries share a node id, the
        // last one wins.
        final Map<String, NotificationEntry> map = new HashMap<>();
        for (NotificationEntry entry : entries) {
            map.put(entry.getNodeId(), entry);
        }
        notifications = map;
    }

    /**
     * With a node: true when the node or anything under it is new. Without one: true when the
     * item with this link id is new.
     */
    public boolean shouldBeNotified(String linkId, Node node) {
        if (node == null) {
            for (NotificationEntry entry : notifications.values()) {
                // Only the id is compared, not the type, so items of different types with the same
                // id both match.
                if (entry.getValue().equals(linkId)) {
                    return true;
                }
            }
            return false;
        }
        // Pages can link to each other in a loop, so each node is looked at once.
        final Set<Node> visited = new HashSet<>();
        final LinkedList<Node> queue = new LinkedList<>();
        queue.add(node);
        while (!queue.isEmpty()) {
            final Node current = queue.removeFirst();
            if (visited.add(current)) {
                if (notifications.containsKey(current.getId())) {
                    return true;
                }
                // Breadth-first: nodes nearer the start are checked first, and the search stops at
                // the first new one.
                queue.addAll(current.getChildren());
            }
        }
        return false;
    }

    /**
     * The node is no longer new; its badge is cleared on the server too.
     */
    public void markVisited(Node node) {
        if (node == null) {
            return;
        }
        // The badge goes locally at once. The request's result is ignored, so after a failed
        // request the badge can come back the next time the server's list replaces the map.
        final NotificationEntry entry = notifications.remove(node.getId());
        if (entry != null) {
            IliApplication.getInstance().getIliRequester().removePushNotification(entry.getType(), entry.getValue(),
                    new NetworkResponseHandler<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject result) {/*just ignore*/}

                        @Override
                        public void onRequestAddedToQueue(int requestId) {/*just ignore*/}

                        @Override
                        public void handleCommonErrorBehaviour() {/*just ignore*/}
                    });
        }
    }
}
