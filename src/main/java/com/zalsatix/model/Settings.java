/*
 * Holds the per-location feature flags, extra settings, language codes and trusted origins behind
 * read-only getters.
 */
package com.zalsatix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * App settings of the current location (xsettings answer); an empty instance turns every
 * feature off.
 */
@SuppressWarnings("serial")
public class Settings implements Serializable {
	private boolean pushNotifications;
	private boolean credits;
	/**
	 * The lists and the set start empty rather than null, and the booleans default to false.
	 */
	private List<Setting> xsettings = new ArrayList<Setting>();
	private List<String> languages = new ArrayList<String>();
	private Set<String> trustedOrigins = new HashSet<String>();

	public boolean hasPushNotifications() {
		return pushNotifications;
	}

	public boolean hasCredits() {
		return credits;
	}

	public List<Setting> getXSettings() {
		return xsettings;
	}

	/**
	 * Two or more codes give true; one code or none gives false.
	 */
	public boolean hasManyLanguages() {
		return languages.size() > 1;
	}

	public List<String> getLanguageCodes() {
		return languages;
	}

	/**
	 * Returns the live set, so a caller's changes alter these settings.
	 */
	public Set<String> getTrustedOrigins() {
		return trustedOrigins;
	}
}
