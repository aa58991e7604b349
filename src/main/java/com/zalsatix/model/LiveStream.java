/*
 * Holds one livestream or static video entry: ids, chat and voting flags, stream URLs, colours and
 * background images. Most fields have getters only, and the Boolean flags are read through getters
 * that turn a missing value into a default. scaleImages rewrites the background paths for the
 * current screen size and must be called once per object. Like state lives in the shared favorites
 * preferences under "livestream_<id>", and it is read or written only after setNode has given the
 * stream a node.
 */
package com.zalsatix.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Object that represents Livestream 
 */
public class LiveStream implements Model {
	/**
	 * getStreamType returns these strings, and isStaticVideo compares against the static one.
	 */
	public static final String TYPE_LIVESTREAM = "livestream"; 
	public static final String TYPE_STATIC = "static";
	
	private String _id;
	private String talentId;
	private String art;
	private String background_portrait = null;
	private String background_landscape = null;
	private String background = null;
	
	private String lifeStreamId;
	
	private String navBgColor;
	private String navFontColor;
	private String navLineColor;
	private String shareMessage;
	
	private String fallbackUrl;
	
	private String scheduledStartTime;
	
	private Emoticon[] emoticons;
	/**
	 * Starts empty, so getStreamSquares returns null only after setStreamSquare(null).
	 */
	private Square[] streamSquare = new Square[0];
	private String categoryId;
	private String categoryName;
	private boolean chat;
	private boolean privateChat;
	private boolean onlive;
	private String vimeoId;
	private String numberOfViews;
	/**
	 * A null Boolean flag means the value was absent; chattersCount and isName then default to
	 * true, and the other Boolean flags default to false.
	 */
	private Boolean chattersCount;
	private String name;
	private Boolean isName;
	
	private boolean isStatic;
	
	private String streamType;
	private Boolean showViewersCount;
	private String streamUrl;
	private String streamUrl_Android;
	
	private String serverUTCtime;

	private String crownImage;
	private String crownName;
	
	private boolean isCrown;
	private Boolean isVote;
	private Boolean showCurrentViewers;
	private Boolean showFreeVote;
	
	
	public Boolean getShowCurrentViewers() {
		if (showCurrentViewers==null)
			return false;
		return showCurrentViewers;
	}

	/**
	 * Counts from 1 and is converted to a zero-based index by getDefaultTabIndex.
	 */
	public Integer defaultTab;

	private Node node;

	/**
	 * The list itself is returned, so callers who change it change this stream's state.
	 */
	private ArrayList<String> deActivatedEventIds= new ArrayList<String>();
	
	private int likes;
	public String getNavBgColor() {
		return navBgColor;
	}

	public void setNavBgColor(String navBgColor) {
		this.navBgColor = navBgColor;
	}

	public String getNavFontColor() {
		return navFontColor;
	}

	public void setNavFontColor(String navFontColor) {
		this.navFontColor = navFontColor;
	}

	public String getNavLineColor() {
		return navLineColor;
	}

	public void setNavLineColor(String navLineColor) {
		this.navLineColor = navLineColor;
	}

	public String getVimeoId() {
		return vimeoId;
	}
	public void setChat(boolean chat) {
		this.chat = chat;
	}
	
	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	
	/**
	 * Parses a date string such as "Tue, 3 Jun 2014 10:15:30 GMT", whose day and month names are
	 * English whatever the device's language. A null string or any parse failure falls back to the
	 * device clock.
	 */
	public Date getServerTime() {
		if (serverUTCtime != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
				Date d = sdf.parse(serverUTCtime);
				Calendar c = Calendar.getInstance();
				c.clear();
				c.setTime(d);
				// Keeps the result on a whole second.
				c.set(Calendar.MILLISECOND, 0);
				
				return c.getTime() ;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return new Date();
	}

	public ArrayList<String> getDeActivatedEventIds() {
		return deActivatedEventIds;
	}

	public String getId() {
		// A static video with no _id is identified by its vimeo id, and that id also forms the
		// like key, for example "livestream_<vimeoId>".
		return _id == null ? vimeoId : _id;
	}
	
	/**
	 * A hidden name comes back as an empty string; a shown name may still be null.
	 */
	public String getName(){
		if(showName() == true){
			return name;
		}else{
			return "";
		}
	}
	public boolean showName(){
		if(isName==null)
			return true;
		return isName;
	
	}

	public String getTalentId() {
		return talentId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getArt() {
		return art;
	}

	public Emoticon[] getEmoticons() {
		return emoticons;
	}
	
	public String getFallbackUrl() {
		return fallbackUrl;
	}
	
	/**
	 * get Squares on livestream 
	 * @return Squares[]
	 */
	public Square[] getStreamSquares(){
		return streamSquare;
	}

	public void setStreamSquare(Square[] streamSquare) {
		this.streamSquare = streamSquare;
	}

	public boolean hasChat() {
		return chat;
	}

	public boolean hasPrivateChat() {
		return privateChat;
	} 
	
	@Override
	public String toString() {
		return _id;
	}
	
	/**
	 * portrait background image of livestream
	 * @return String
	 */
	public String getBackgroundPortrait() {
		return background_portrait;
	}
	/**
	 * landscape background image of livestream
	 * @return String
	 */
	public String getBackgroundLandscape() {
		return background_landscape;
	}
	/**
	 * general background image of livestream
	 * @return String
	 */
	public String getBackground() {
		return background;
	}

	public String getLifeStreamId() {
		return lifeStreamId;
	}

	public boolean isLive() {
		return onlive;
	}

	public boolean getPrivateChat() {
		return privateChat;
	}
	
	public String getNumberOfViewers() {
		return numberOfViews;
	}
	
	public Boolean getShowChattersCount() {
		if(chattersCount == null){
			return true;
		}else{
			return chattersCount;
		}
		 
	}

	@Override
	public void scaleImages() {

		// A stream sent without emoticons has none to scale, since the array has no default.
		if (emoticons != null) {
			for (Emoticon emoticon : emoticons) {
				emoticon.scaleImages();
			}
		}
		Context context = IliApplication.getInstance().getApplicationContext();
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// widthPixels and heightPixels follow the current orientation, so the suffixes swap when
		// this runs in landscape.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (background_landscape != null && !background_landscape.isEmpty()) {
			int lastIndex = background_landscape.lastIndexOf(".");
			this.background_landscape = background_landscape.substring(0, lastIndex)
					+ "_" + height +'x' +
					width + background_landscape.substring(lastIndex);
		}
		if (background_portrait != null && !background_portrait.isEmpty()) {
			int lastIndex = background_portrait.lastIndexOf(".");
			this.background_portrait = background_portrait.substring(0, lastIndex)
					+ "_" +width +'x'+
					height + background_portrait.substring(lastIndex);
		}		
	}

	@Override
	public void setNode(Node node) {
		this.node = node;
	}

	@Override
	public Node getNode() {
		return this.node;
	}

	public int getLikes() {
		return likes;
	}

	/**
	 * Likes are stored in the favorites set, keyed "livestream_<id>" like the favorite squares
	 * (BaseSquareListingPage). Without a node the stream counts as unliked.
	 */
	public boolean hasBeenLiked() {
		if (node == null) {
			return false;
		}
		IliApplication application = IliApplication.getInstance();
		IliPreferencesManager preferencesManager = application.getPreferencesManager();
		return preferencesManager.isInFavorites("livestream_" + this.getId());
	}

	public void setBeenLiked(boolean isFavorite) {
		// Without a node the call changes nothing; the key matches the one hasBeenLiked reads.
		if (this.node == null) {
			return;
		}
		IliApplication application = IliApplication.getInstance();
		IliPreferencesManager preferencesManager = application.getPreferencesManager();
		if (isFavorite) {
			preferencesManager.addToFavorites("livestream_" + this.getId());					
		} else {
			preferencesManager.removeFromFavorites("livestream_" + this.getId());
		}
	}

	public Boolean hasVotingEnabled() {
		if(isVote==null)
			return false;
		return isVote;
	}

	public boolean hasFreeVoteCounter() {
		if (showFreeVote==null)
			return false;
		return showFreeVote;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getShareMessage() {
		return shareMessage;
	}

	public String getScheduledStartTime() {
		return scheduledStartTime;
	}

	public Integer getDefaultTabIndex() {
		// defaultTab 3 gives index 2; a null, zero or negative value gives the first tab.
		if(defaultTab!=null && defaultTab>0)
			return defaultTab-1;
		return 0;
	}

	
	/**
	 * Pairs an HLS URL with an RTSP URL for one stream source.
	 */
	public class StreamingUrls {
		private String hls, rtsp;

		public StreamingUrls(String hls, String rtsp) {
			this.hls = hls;
			this.rtsp = rtsp;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			try {
				StreamingUrls su = (StreamingUrls)o;
				// A null field on this side matches any value, so equality is one-sided: a pair of
				// nulls equals every StreamingUrls. An object of another type fails the cast and
				// gives false.
				if (hls == su.hls || hls == null || hls.equals(su.hls)) {
					return rtsp == su.rtsp || rtsp == null || rtsp.equals(su.rtsp);
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		public String getHls() {
			return hls;
		}

		public String getRtsp() {
			return rtsp;
		}
	}

	public String getProfileImageUrl() {		
		return crownImage;
	}

	public String getProfileName() {
		return crownName;
	}

	public boolean hasCrownedUser(){
		return isCrown;
	}

	public String getStreamType() {
		// An explicit stream type wins; otherwise a vimeo id means static video, and with neither
		// the type is null.
		if (streamType != null) {
			return streamType;
		}
		if (getVimeoId() != null) {
			return TYPE_STATIC;
		}
		return null;
	}

	public StreamingUrls getStreamingUrls() {
		// streamUrl is used as the HLS URL and streamUrl_Android as the RTSP URL.
		return new StreamingUrls(streamUrl, streamUrl_Android);
	}

	public StreamingUrls getFallbackStreamingUrls() {
		// The fallback has only the HLS side.
		return new StreamingUrls(fallbackUrl, null);
	}

	/**
	 * True only for the static type; a live stream or an unknown type is not static video.
	 */
	public boolean isStaticVideo() {
		String streamType = getStreamType();
		if (streamType == null) {
			return false;
		}
		if (streamType.equals(TYPE_STATIC)) {
			return true;
		}
		return false;
	}

	public boolean shouldShowViewersCounter() {
		if (showViewersCount == null) {
			return false;
		}
		return showViewersCount;
	}

}
