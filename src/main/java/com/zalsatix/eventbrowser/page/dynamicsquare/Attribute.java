package com.zalsatix.eventbrowser.page.dynamicsquare;

import com.google.gson.JsonObject;

import java.util.Set;

/**
 * One alternative of a dynamic square manifest: its type, the device discriminators it is meant
 * for and its content. The score is set locally by {@link DynamicHelperMethods#filterManifest}.
 */
public class Attribute {
    private String type;
    /**
     * Holds the manifest spellings from SupportedTypes.getType(), such as "hdpi" or "lowMemory".
     */
    private Set<String> discriminator;
    private JsonObject content;
    /**
     * Zero until filterManifest sets it for this alternative.
     */
    private double score;

    public String getType() {
        return type;
    }

    public Set<String> getDiscriminator() {
        return discriminator;
    }

    public JsonObject getContent() {
        return content;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
