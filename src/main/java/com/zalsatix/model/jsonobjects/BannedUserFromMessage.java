package com.zalsatix.model.jsonobjects;

/**
 * A "historyControl" chat message: ban or unban of a user, optionally removing their history.
 */
public class BannedUserFromMessage {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String historyControlId;
        /**
         * Text as sent by the server, not a boolean.
         */
        private String historyRemove;
        /**
         * A number as sent in the message, possibly fractional.
         */
        private double date;
        private String banMessage;

        public String getHistoryControlId() {
            return historyControlId;
        }

        public String getHistoryRemove() {
            return historyRemove;
        }

        public double getDate() {
            return date;
        }

        public String getBanMessage() {
            return banMessage;
        }
    }
}
