package com.zalsatix.model.balance;

/**
 * One purchase of the user's history.
 */
public class OrderData {
    private int coins;
    /**
     * Kept as the text the server sent.
     */
    private String date;

    public int getCoins() {
        return coins;
    }

    public String getDate() {
        return date;
    }
}
