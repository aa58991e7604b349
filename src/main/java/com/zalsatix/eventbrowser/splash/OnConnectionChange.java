package com.zalsatix.eventbrowser.splash;

/**
 * Told by IliApplication.triggerConnectionChange when the network connection comes or goes.
 */
public interface OnConnectionChange {

    /**
     * True when a connection is available, false when it was lost.
     */
    void onConnected(boolean connection);
}
