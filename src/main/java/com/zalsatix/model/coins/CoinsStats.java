package com.zalsatix.model.coins;

/**
 * The user's balance; timeRemaining is the seconds until the next free vote.
 */
public class CoinsStats {
    private int coins;
    private int credits;
    private int combined;
    /**
     * A string of seconds, which callers must parse.
     */
    private String timeRemaining;

    public int getCoins() {
        return coins;
    }

    public int getCredits() {
        return credits;
    }

    public int getCombined() {
        return combined;
    }

    public String getTimeRemaining() {
        return timeRemaining;
    }
}
