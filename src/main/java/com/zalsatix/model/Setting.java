/*
 * Serializable record of one settings entry, read through getters that give defaults for absent
 * flags.
 */
package com.zalsatix.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Setting implements Serializable {
	private String title;
	private String linkToId;
	private String url;

	private Boolean showOnReg;
	private Boolean skipAlreadyAnswered;

	private String icon;
	private boolean navBarButton;
	private Boolean hideFromToolbar;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getLinkToId() {
		return linkToId;
	}

	public boolean showOnRegistration() {
		return showOnReg == null ? false : showOnReg;
	}

	public boolean isSkipAlreadyAnswered() {
		return skipAlreadyAnswered == null ? false : skipAlreadyAnswered;
	}

	public String getIcon() {
		// A host-relative icon path starting with /img/ is made absolute and stored back. The
		// result no longer matches the prefix, so later calls leave it unchanged.
		if (icon != null) {
			if (icon.startsWith("/img/")) {
				icon = "http://www.media-host.example" + icon;
			}
		}
		return icon;
	}

	public boolean isNavBarButton() {
		return navBarButton;
	}

	public boolean hideFromToolbar() {
		// An absent value defaults to true.
		return hideFromToolbar == null ? true : hideFromToolbar;
	}
}
