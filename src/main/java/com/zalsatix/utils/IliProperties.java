package com.zalsatix.utils;

import java.util.Properties;

/**
 * The build's product.properties asset, loaded by IliApplication at start-up.
 */
public class IliProperties extends Properties {

    private static final String CMS_SERVER_URL = "cmsServerUrl";
    private static final String AUTH_SERVER_URL = "authServerUrl";
    private static final String HAS_LOCK_ABILITY = "hasLockAbility";
    private static final String PUBNUB_ORIGIN = "pubnubOrigin";

    private static IliProperties instance;

    /**
     * Lazy and synchronized so all threads share one instance; it stays empty until its properties
     * are loaded.
     */
    public static synchronized IliProperties getInstance() {
        if (instance == null) {
            instance = new IliProperties();
        }
        return instance;
    }

    public String getCmsServerUrl() {
        // Null when the key is absent.
        return getProperty(CMS_SERVER_URL);
    }

    public String getAuthServerUrl() {
        return getProperty(AUTH_SERVER_URL);
    }

    /**
     * A missing or misspelled value reads as false, since parseBoolean accepts only "true", in any
     * case.
     */
    public boolean getHasLockAbility() {
        return Boolean.parseBoolean(getProperty(HAS_LOCK_ABILITY));
    }

    /**
     * Host[:port] of a PubNub server reached over plain http, or null for PubNub's own network.
     */
    public String getPubnubOrigin() {
        return getProperty(PUBNUB_ORIGIN);
    }
}
