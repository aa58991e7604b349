package com.zalsatix.eventbrowser.notifications;

/**
 * A badge as the server lists it: the new item (type and id, as in a push) for one member, app
 * and location.
 */
public class NotificationNew {
    /**
     * Nothing in this class sets these fields, and there is no constructor that takes them.
     */
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
