package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

/**
 * Title style of the squares of a page (new square design); sizes and offsets are in dp.
 */
@SuppressWarnings("serial")
public class SquareDetails implements Serializable {
    private boolean fontBold;
    private String fontColor;
    private String textBackgroundColor;
    private double textBackgroundAlpha;
    private float fontSize;
    private boolean border;
    /**
     * Both alignments are kept as raw strings; nothing here checks their values.
     */
    private String verticalAlignment;
    private String horizontalAlignment;
    private float horizontalOffset;
    private float verticalOffset;

    /**
     * True when the page has its own details: the colours and alignments are all given.
     */
    public boolean isInitialized() {
        // Only the four string fields are checked. The numbers and booleans default to 0 or false,
        // so a missing value can't be told from a given one.
        return fontColor != null && textBackgroundColor != null
                && verticalAlignment != null && horizontalAlignment != null;
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getTextBackgroundColor() {
        return textBackgroundColor;
    }

    public double getTextBackgroundAlpha() {
        return textBackgroundAlpha;
    }

    public float getFontSize() {
        return fontSize;
    }

    public boolean isBorder() {
        return border;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public float getHorizontalOffset() {
        return horizontalOffset;
    }

    public float getVerticalOffset() {
        return verticalOffset;
    }
}
