package com.zalsatix.eventbrowser.notifications;

/**
 * A new item of the current user: link type ("menu", "tile", "event", ...) and model id.
 */
public class NotificationEntry {
    private final String type;
    private final String value;

    public NotificationEntry(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The id of the tree node of the item, built like Node does ("menu" is stored as "page").
     */
    public String getNodeId() {
        // Example: type "menu" with value "12" gives "page12", and "Tile" with "5" gives "tile5".
        // A null type throws here.
        return ("menu".equals(type) ? "page" : type).toLowerCase() + value;
    }
}
