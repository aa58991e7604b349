package com.zalsatix.eventbrowser.page.dynamicsquare;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest of a dynamic square: the alternatives the device chooses from.
 */
public class DynamicManifest {
    /**
     * Starts as an empty list, so it is not null before anything is set.
     */
    private List<Attribute> alternatives = new ArrayList<>();

    public List<Attribute> getAlternatives() {
        return alternatives;
    }
}
