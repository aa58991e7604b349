package com.zalsatix.model;

import com.zalsatix.eventbrowser.IliApplication;

import java.io.Serializable;

/**
 * A gift emoticon of a livestream: image, name, price ("value") and size in dp.
 */
@SuppressWarnings("serial")
public class Emoticon implements Serializable {
	private String url;
	private String name;
	private int value;
	private int height;
	private int width;

	/**
	 * Emoticon received in a chat message; a missing size is 0.
	 */
	public Emoticon(String url, String height, String width) {
		// name and value are not set here, so they read as null and 0.
		this.url = url;
		// A non-numeric size, including "", throws NumberFormatException; only null falls back to
		// 0.
		this.height = height == null ? 0 : Integer.parseInt(height);
		this.width = width == null ? 0 : Integer.parseInt(width);
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return value;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Appends the screen density before the extension, e.g. "heart.png" becomes "heart_2x.png"
	 * at density 2; buyEmoticons strips it again.
	 */
	public void scaleImages() {
		// Density is rounded and is never below 1. For example 2.625 gives 3 and 0.75 gives 1.
		int scale = Math.max(1, Math.round(IliApplication.getInstance().getResources().getDisplayMetrics().density));
		// A url without a dot, or a null one, is left as it is.
		int lastIndex = url == null ? -1 : url.lastIndexOf(".");
		if (lastIndex >= 0) {
			// Each call inserts the suffix again, so calling this twice gives "heart_2x_2x.png".
			url = url.substring(0, lastIndex) + "_" + scale + "x" + url.substring(lastIndex);
		}
	}
}
