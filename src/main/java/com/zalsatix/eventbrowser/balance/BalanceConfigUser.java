package com.zalsatix.eventbrowser.balance;

/**
 * Told when the balance configuration is available.
 */
public interface BalanceConfigUser {
    void onConfigReady(BalanceConfig config);
}
