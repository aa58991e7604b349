package com.zalsatix.eventbrowser.page.dynamicsquare;

/**
 * Content of a "gif" alternative. Width and height may be absent; a missing padding is 0.
 */
public class GifContent {
    private String url;
    /**
     * Boxed, so an absent width or height stays null instead of reading as 0.
     */
    private Integer width;
    private Integer height;
    private int padding;

    public GifContent(){

    }

    public String getUrl() {
        return url;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public int getPadding() {
        return padding;
    }
}
