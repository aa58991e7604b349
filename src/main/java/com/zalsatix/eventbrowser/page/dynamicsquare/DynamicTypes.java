/*
 * Maps the type strings found in manifest attributes to the supported square kinds, built once
 * into a lookup table when the enum loads.
 */
package com.zalsatix.eventbrowser.page.dynamicsquare;

import java.util.HashMap;

/**
 * This enum will hold all the currently supported Dynamic Square Types
 */
public enum DynamicTypes {
    GIF("gif"),
    IMAGE_WITH_TEXT("imageWithText"),
    SLIDESHOW("slideshow");

    private static final HashMap<String, DynamicTypes> typeToEnum = new HashMap<>();
    static{
        for(DynamicTypes p : values()){
            typeToEnum.put(p.getType(), p);
        }
    }

    private String type;

    DynamicTypes(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact, case-sensitive match; a string not registered above, or null, yields null, which
     * callers treat as unsupported.
     */
    public static DynamicTypes getEnumFromType(String type){
        return typeToEnum.get(type);
    }
}
