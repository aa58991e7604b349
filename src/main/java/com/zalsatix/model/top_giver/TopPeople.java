/*
 * Holds a giver list: count and the list array are separate values, and each TopPerson keeps its
 * total as a string. No field has a setter.
 */
package com.zalsatix.model.top_giver;

/**
 * The users who gave most to a livestream.
 */
public class TopPeople {
    private int count;
    private TopPerson[] list;

    public int getCount() {
        return count;
    }

    public TopPerson[] getList() {
        return list;
    }

    public static class TopPerson {
        private String userId;
        private String total;

        public String getUserId() {
            return userId;
        }

        public String getTotal() {
            return total;
        }
    }
}
