/*
 * Lazily created singleton; getInstance is synchronized so concurrent first calls still create one
 * instance, and every getInstance caller shares one RequesterInitiator and its single queue.
 */
package com.zalsatix.network;

/**
 * Holds the single request queue of the app.
 */
public class IliRequestGenerator {
    private static IliRequestGenerator instance;

    private final RequesterInitiator requesterInitiator = new RequesterInitiator();

    public static synchronized IliRequestGenerator getInstance() {
        if (instance == null) {
            instance = new IliRequestGenerator();
        }
        return instance;
    }

    public RequesterInitiator getRequesterInitiator() {
        return requesterInitiator;
    }
}
