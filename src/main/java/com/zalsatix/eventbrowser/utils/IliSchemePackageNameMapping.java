package com.zalsatix.eventbrowser.utils;

import android.content.Context;

import com.zalsatix.eventbrowser.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows which app handles a URL scheme, so a link the phone cannot open can lead to that app's
 * store page. The pairs come from the scheme_package_names array ("scheme|package").
 */
public class IliSchemePackageNameMapping {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static IliSchemePackageNameMapping instance;

    /**
     * Stays null until the first get call fills it from resources, so the Context is needed only
     * once.
     */
    private Map<String, String> packageNames;

    public static synchronized IliSchemePackageNameMapping getInstance() {
        if (instance == null) {
            instance = new IliSchemePackageNameMapping();
        }
        return instance;
    }

    /**
     * Returns the package name for the scheme, or null when it is not known.
     */
    public synchronized String get(Context context, String scheme) {
        if (packageNames == null) {
            packageNames = new HashMap<>();
            // Each entry must hold a '|', otherwise reading parts[1] throws. A scheme listed twice
            // keeps its last package.
            for (String pair : context.getResources().getStringArray(R.array.scheme_package_names)) {
                String[] parts = pair.split("\\|");
                packageNames.put(parts[0], parts[1]);
            }
        }
        // The scheme is lower-cased before the lookup, so the keys in the array must be lower case
        // to match.
        return scheme == null ? null : packageNames.get(scheme.toLowerCase());
    }
}
