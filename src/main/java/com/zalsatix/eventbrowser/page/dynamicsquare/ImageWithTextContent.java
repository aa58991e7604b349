/*
 * Holds the settings for an image-with-text square: image source, crop and size, plus the overlaid
 * text with its alignment, colours and font. The class has no setters and its constructor sets
 * nothing, so values arrive from outside. The styling getters substitute defaults for unset
 * fields, while image, text, width and height return null when unset.
 */
package com.zalsatix.eventbrowser.page.dynamicsquare;

public class ImageWithTextContent {
    private String image;
    private String crop;
    private Integer width;
    private Integer height;

    private String text;
    private String verticalAlignment;
    private String horizontalAlignment;

    private String textColor;
    private String shadowColor;
    private Integer fontSize;

    private String fontWeight;
    private String fontStyle;

    public ImageWithTextContent(){

    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getCrop() {
        return crop == null ? "" : crop;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getVerticalAlignment() {
        return verticalAlignment == null ? "center" : verticalAlignment;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment == null ? "center" : horizontalAlignment;
    }

    public String getTextColor() {
        return textColor == null ? "#ffffff" : textColor;
    }

    public String getShadowColor() {
        return shadowColor == null ? "#55000000" : shadowColor;
    }

    /**
     * Falls back to 16 when unset, so unboxing into the int return cannot throw on a null field.
     */
    public int getFontSize() {
        return fontSize == null ? 16: fontSize;
    }

    public String getFontWeight() {
        return fontWeight == null ? "" : fontWeight;
    }

    public String getFontStyle() {
        return fontStyle == null ? "" : fontStyle;
    }
}
