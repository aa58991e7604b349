package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * Grid layout of a page: columns and spacing between squares in dp.
 */
@SuppressWarnings("serial")
public class PageLayout implements Serializable {
    /**
     * The fields have no setters or constructor, so a value never filled in reads as 0.
     */
    private int standardNumberOfColumns;
    private float spacingBetweenIcons;

    public int getStandardNumberOfColumns() {
        return standardNumberOfColumns;
    }

    public float getSpacingBetweenIcons() {
        return spacingBetweenIcons;
    }
}
