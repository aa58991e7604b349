package com.zalsatix.eventbrowser.page.dynamicsquare;

import java.util.Arrays;
import java.util.List;

/**
 * The classes of device discriminators a manifest alternative can name, each with the types it
 * knows. RESOLUTION lists its types in density order, which the scoring relies on.
 */
public enum DiscriminatorClasses {
    /**
     * Keep these from lowest to highest density; reordering them changes which resolution the
     * scoring prefers.
     */
    RESOLUTION(SupportedTypes.LDPI, SupportedTypes.MDPI, SupportedTypes.HDPI, SupportedTypes.XHDPI,
            SupportedTypes.XXHDPI, SupportedTypes.XXXHDPI),
    ORIENTATION(SupportedTypes.LANDSCAPE, SupportedTypes.PORTRAIT),
    DEVICE_TYPE(SupportedTypes.TABLET, SupportedTypes.PHONE),
    MEMORY(SupportedTypes.LOW_MEMORY, SupportedTypes.HIGH_MEMORY),
    OS(SupportedTypes.ANDROID),
    // Not scored yet (see the TODO in DynamicHelperMethods), so it gives no preference.
    CONNECTION();

    private List<SupportedTypes> supportedTypes;

    DiscriminatorClasses(SupportedTypes... supportedTypes) {
        // Arrays.asList gives a fixed-size list over the varargs array; CONNECTION gets an empty
        // one.
        this.supportedTypes = Arrays.asList(supportedTypes);
    }

    public List<SupportedTypes> getSupportedTypes() {
        return supportedTypes;
    }

    /**
     * The discriminator values, as written in a manifest's "discriminator" list.
     */
    public enum SupportedTypes {
        LDPI("ldpi"),
        MDPI("mdpi"),
        HDPI("hdpi"),
        XHDPI("xhdpi"),
        XXHDPI("xxhdpi"),
        XXXHDPI("xxxhdpi"),
        LANDSCAPE("landscape"),
        PORTRAIT("portrait"),
        TABLET("tablet"),
        PHONE("phone"),
        /**
         * The manifest spelling is camel case, unlike the enum constant names.
         */
        LOW_MEMORY("lowMemory"),
        HIGH_MEMORY("highMemory"),
        ANDROID("android");

        private String type;

        SupportedTypes(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
