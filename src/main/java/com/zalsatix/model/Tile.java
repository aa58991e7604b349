/*
 * Holds one tile's display data, its link and optional activity details, and tracks the tree node
 * it belongs to. linkTo can hold a template that is filled with request parameters. scaleImages
 * rewrites the image path in place, either to an absolute address for host-relative paths or to a
 * file name for the screen width. Tiles can be copied field by field, and the copy leaves the node
 * unset.
 */
package com.zalsatix.model;

import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings("serial")
public class Tile implements Model {

	private String _id;
	private String title;
	private String image;
	private String linkTo;
	private Boolean showName;
	private Boolean premium;
	private boolean inBrowser;
	private boolean newtab;

	private String activityDate;
	private String shortDescription;

	private String activityTitle;
	private boolean dontShowTime;

	public Tile() {
	}
	
	/**
	 * Copies every data field but not the node, which stays null in the copy until setNode is
	 * called.
	 */
	public Tile(Tile tile) {
		this._id = tile._id;
		this.title = tile.title;
		this.image = tile.image;
		this.linkTo = tile.linkTo;
		this.showName = tile.showName();
		this.premium = tile.premium;
		this.inBrowser = tile.inBrowser();
		this.newtab = tile.inNewtab();
		this.activityDate = tile.getActivityDate();
		this.shortDescription = tile.getShortDescription();
		this.activityTitle = tile.getActivityTitle();
		this.dontShowTime = tile.getDontShowTime();
	}

	/**
	 * True only for a non-null, non-empty activity date, so a date of only whitespace still
	 * counts.
	 */
	public boolean hasNewCalendarTileDesign() {
		return (activityDate != null) && !activityDate.isEmpty();
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setActivityDate(String activityDate) {
		this.activityDate = activityDate;
	}

	public void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getActivityDate() {
		return activityDate;
	}

	public boolean getDontShowTime() {
		return dontShowTime;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return image;
	}

	public String getLinkTo() {
		return linkTo;
	}

	public Boolean showName() {
		return showName;
	}

	public boolean inBrowser() {
		return inBrowser;
	}

	public void setId(String _id) {
		this._id = _id;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean inNewtab() {
		return newtab;
	}

	/**
	 * Replaces every occurrence of each <key> placeholder in linkTo with its value. With linkTo
	 * page?user=<user> and params {user=42}, linkTo becomes page?user=42. The result is stored, so
	 * a filled placeholder can't be filled again. linkTo and each value must be non-null when
	 * params has entries, because String.replace throws on null.
	 */
	public void fillGetParametersInURL(HashMap<String, String> params) {
		Set<Entry<String, String>> entries = params.entrySet();
		Iterator<Entry<String, String>> entrIt = entries.iterator();
		while (entrIt.hasNext()) {
			Entry<String, String> entry = entrIt.next();
			String key = entry.getKey();
			String value = entry.getValue();
			linkTo = linkTo.replace("<" + key + ">", value);
		}
	}

	@Override
	public String toString() {
		return "TILE: " + _id + " || " + title;
	}

	@Override
	public void scaleImages() {
		IliApplication instance = IliApplication.getInstance();
	
		DisplayMetrics displayMetrics = instance.getResources()
				.getDisplayMetrics();
		int pixelWidth = displayMetrics.widthPixels;
		boolean startsWithIli = false;
		// Host-relative /img/ paths become absolute and skip the width suffix below.
		if ( (this.image != null) && (this.image.startsWith("/img/")) ) {
			this.image = "http://www.media-host.example" + this.image;
			startsWithIli = true;
		}
			
		// append the screen width before the file extension
		if ( (this.image != null) && !this.image.isEmpty()
				&& !startsWithIli) {
			// With widthPixels 720, photo.jpg becomes photo_720x.jpg, with no height after the x.
			// A name with no dot is left as it is, and each call adds a further suffix.
			int lastIndex = this.image.lastIndexOf(".");
			if (lastIndex >= 0) {
				this.image = this.image.substring(0, lastIndex) +
						"_" + pixelWidth + "x" +
						this.image.substring(lastIndex);
			}
		}
	}
	
	private Node node;
	
	@Override
	public void setNode(Node node) {
		this.node = node;
	}
	
	@Override
	public Node getNode() {
		return node;
	}
	
	@Override
	public boolean equals(Object rhsObject) {
		// Only id, image, linkTo and title are compared, null-safely: a field missing on both
		// tiles matches.
		if (rhsObject == null)
			return false;
		
		if (rhsObject instanceof Tile) {
			Tile tile = (Tile) rhsObject;
			
			// id
			if (!Objects.equals(this.getId(), tile.getId()))
				return false;
			
			// image
			if (!Objects.equals(this.getImageUrl(), tile.getImageUrl()))
				return false;
			
			// linkTo
			if (!Objects.equals(this.getLinkTo(), tile.getLinkTo()))
				return false;
			
			// title
			if (!Objects.equals(this.getTitle(), tile.getTitle()))
				return false;
				
		} else {
			return false;
		}
		
		return true;
	}

}
