/*
 * Wraps a serializable PageData record and exposes it through getters that turn absent optional
 * flags into fixed defaults and show a "home" title in localized form. The page owns its list of
 * squares: setNode stores the tree node and puts it on every non-null square as its parent, and
 * getAllSquares repeats that step before it returns a fresh list. scaleImages rewrites the stored
 * background names in place and has each square do the same, so it belongs after the data is
 * loaded. equals compares the displayed fields and the square lists but leaves out the follow flag
 * and the square size details.
 */
package com.zalsatix.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.SquaresComparator;
import com.zalsatix.model.jsonobjects.PageLayout;
import com.zalsatix.model.jsonobjects.SquareDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Page implements Model {
	
	/**
	 * Plain holder for one page's data, read only through the outer Page accessors. The
	 * Boolean-typed fields may be null when a value was never set, and those accessors map null to
	 * defaults.
	 */
	@SuppressWarnings("serial")
	public static class PageData implements Serializable {
		private boolean hidden;
		private String _id;
		private String title;
		private String background;
		private String background_portrait;
		private String background_landscape;
		private String top_banner;
		private boolean isHome;
		/**
		 * Starts as an empty list, so a record built without squares iterates as empty instead of
		 * null. The order here is the order in which equals compares the squares.
		 */
		private List<Square> squares = new ArrayList<Square>();

		private String backgroundColor;
		private String fontColor;
		private String bannerColor;
		private String bannerFontColor;

		private boolean pageInDetail;

		private String tabIcon;
		private Integer tabIconWidth;
		private Integer tabIconHeight;
		private boolean tabIconIsMask;
		private boolean tabTitleHidden;
		
		private String topBannerUrl;
		
		private String pageBackgroundColor;
		
		private Boolean hideToolbar;
		private Boolean hideNavBar;
		private PageLayout pageLayout;
		
		private Boolean follow;
		
		private Boolean scrollIconsOver;
		
		private SquareDetails singleWidthSquareDetails;
		private SquareDetails doubleWidthSquareDetails;

	}
	
	private PageData page;
	
	public void setPage(PageData page) {
		this.page = page;
	}
	
	public SquareDetails getSingleSquareDetails() {
		return page.singleWidthSquareDetails;
	}
	
	public SquareDetails getDoubleSquareDetails() {
		return page.doubleWidthSquareDetails;
	}
	
	public PageLayout getPageLayout() {
		return page.pageLayout;
	}
	
	/**
	 * A null follow flag means not shown, so this returns false.
	 */
	public boolean showFollow() {
		if (page.follow == null)
			return false;
		return page.follow;
	}
	
	public String getBannerColor() {
		return page.bannerColor;
	}

	public String getId() {
		return page._id;
	}

	/**
	 * Only the word home is replaced, ignoring case and surrounding spaces, so " Home " and "HOME"
	 * both give the same localized resource string. Any other title, including null, is returned
	 * as stored.
	 */
	public String getTitle() {
		
		if ((page.title != null) && (page.title.trim().equalsIgnoreCase("home"))){
			Resources res = IliApplication.getInstance().getResources();
			return res.getString(R.string.home);
		}
		return page.title;
	}

	public String getBackground() {
		return page.background;
	}

	/**
	 * Puts the current node on the squares first, then returns a new list of the same Square
	 * objects. Callers can add or remove entries without changing the page, but changes to a
	 * square itself are shared.
	 */
	public List<Square> getAllSquares() {
		setSquareParent();
		
		return new ArrayList<Square>(page.squares);
	}
	
	/**
	 * Unlike the other optional flags, an absent value defaults to true.
	 */
	public boolean getScrollSquaresOverBanner() {
		if (page.scrollIconsOver == null)
			return true;
		return this.page.scrollIconsOver;
	}

	public boolean isSingleItemPage() {
		return page.pageInDetail;
	}

	public String getBackgroundPortrait() {
		return page.background_portrait;
	}

	public String getBackgroundLandscape() {
		return page.background_landscape;
	}

	public String getTopBanner() {
		return page.top_banner;
	}
	
	public String getTopBannerUrl() {
		return page.topBannerUrl;
	}

	@Override
	public String toString() {
		return "PAGE: " + page._id + " || " + page.title;
	}

	public boolean isHome() {
		return page.isHome;
	}

	public boolean isHidden() {
		return page.hidden;
	}

	public String getTabIcon() {
		return page.tabIcon;
	}

	public Integer getTabIconWidth() {
		return page.tabIconWidth;
	}

	public Integer getTabIconHeight() {
		return page.tabIconHeight;
	}

	public boolean getTabIconIsMask() {
		return page.tabIconIsMask;
	}

	public boolean getTabTitleHidden() {
		return page.tabTitleHidden;
	}

	public String getBackgroundColor() {
		return page.backgroundColor;
	}
	
	public String getPageBackgroundColor() {
		return page.pageBackgroundColor;
	}

	public String getFontColor() {
		return page.fontColor;
	}

	public String getActionBarBackgroundColor() {
		return page.bannerColor;
	}

	public String getActionBarFontColor() {
		return page.bannerFontColor;
	}
	
	/**
	 * The ternary has primitive type, so the result is boxed to one of the two shared Boolean
	 * instances. equals depends on this when it compares with !=.
	 */
	public Boolean hideNavBar() {
		return page.hideNavBar == null ? false : page.hideNavBar;
	}

	public Boolean hideToolbar() {
		return page.hideToolbar == null ? false : page.hideToolbar;
	}

	private Boolean hasNewSquareDesign = null;
	/**
	 * A value given through setHasNewSquareDesign takes precedence. Otherwise the resource flag is
	 * read from the context on every call, because nothing stores it.
	 */
	public boolean getHasNewSquareDesign(Context context) {
		if (hasNewSquareDesign != null) {
			return hasNewSquareDesign; 
		}
		return context.getResources().getBoolean(R.bool.hasNewSquareDesign);
	}
	
	public void setHasNewSquareDesign(boolean newDesign) {
		this.hasNewSquareDesign = newDesign;
	}

	/**
	 * Matches on getLinkId, which falls back to the square's own id when its link id is empty, and
	 * on the link type. Only the first match is removed.
	 */
	public void removeSquare(String id, String type) {
		for (int i = 0; i<page.squares.size(); i++) {
			Square sq = page.squares.get(i);
			if (sq.getLinkId().equals(id) && sq.getLinkto().equals(type)) {
				Log.e("KINAN", "REMOVE");
				page.squares.remove(i);
				// Stopping here keeps the index loop valid, since removing a square shifts the
				// later squares down one place.
				break;
			}
		}
	}

	@Override
	public void scaleImages() {
		IliApplication instance = IliApplication.getInstance();
	
		// Squares are scaled first, through the copy from getAllSquares, which also refreshes
		// their parent node.
		for (Square square : getAllSquares() ) {
			square.scaleImages(instance);
		}

		DisplayMetrics displayMetrics = instance.getResources()
				.getDisplayMetrics();
		int pixelWidth = displayMetrics.widthPixels;
		int pixelHeight = displayMetrics.heightPixels;
		
		// append the screen size before the file extension
		if ((page.background_landscape != null) && !page.background_landscape.isEmpty()) {
			// Landscape names take height then width. With widthPixels 1080 and heightPixels 1920,
			// bg.jpg becomes bg_1920x1080.jpg, and a name without a dot is left alone. A second
			// call would add a second suffix.
			int lastIndex = page.background_landscape.lastIndexOf(".");
			if (lastIndex >= 0) {
				page.background_landscape = page.background_landscape.substring(0, lastIndex) +
						"_" + pixelHeight + "x" + pixelWidth +
						page.background_landscape.substring(lastIndex);
			}
		}
		if ((page.background_portrait != null) && !page.background_portrait.isEmpty()) {
			int lastIndex = page.background_portrait.lastIndexOf(".");
			if (lastIndex >= 0) {
				// Portrait names take width then height, so the same screen turns bg.jpg into
				// bg_1080x1920.jpg.
				page.background_portrait = page.background_portrait.substring(0, lastIndex) +
						"_" + pixelWidth + "x" + pixelHeight +
						page.background_portrait.substring(lastIndex);
			}
		}
	}
	
	/**
	 * The tree node this page hangs from. It is protected, so subclasses can reach it, and it is
	 * copied onto the squares as their parent.
	 */
	protected Node node;
	
	@Override
	public void setNode(Node node) {
		this.node = node;
		setSquareParent();
	}
	
	@Override
	public Node getNode() {
		return node;
	}
	
	/**
	 * Null entries in the list are skipped. A null node is passed on as it is, which clears the
	 * squares' parent.
	 */
	public void setSquareParent() {
		for (Square square : page.squares) {
			if (square != null)
				square.setParent(node);
		}		
	}

	/**
	 * Always returns null in this class; a subclass can override it to supply a square ordering.
	 */
	public SquaresComparator getSquaresComparatorOverride() {
		return null;
	}
	
	
	/**
	 * String fields are compared null-safely, so a field absent from either page gives false
	 * unless it is absent from both.
	 */
	@Override
	public boolean equals(Object rhsObject) {
		// Titles go through getTitle, so a stored home title is compared in its localized form.
		// getAllSquares puts each page's own node on its squares before the list comparison, which
		// depends on order; the parent is not part of square equality.
		if (rhsObject instanceof Page) {
			Page page = (Page) rhsObject;
			
			// id
			if (!Objects.equals(page.getId(), this.getId()))
				return false;
					
			// title
			if (!Objects.equals(page.getTitle(), this.getTitle()))
				return false;
			
			// font color
			if (!Objects.equals(page.getFontColor(), this.getFontColor()))
				return false;
			
			// action bar background color
			if (!Objects.equals(page.getActionBarBackgroundColor(), this.getActionBarBackgroundColor()))
				return false;
			
			// background
			if (!Objects.equals(page.getBackground(), this.getBackground()))
				return false;
			
			// background color
			if (!Objects.equals(page.getBackgroundColor(), this.getBackgroundColor()))
				return false;
			
			// action bar font color
			if (!Objects.equals(page.getActionBarFontColor(), this.getActionBarFontColor()))
				return false;
			
			// background landscape
			if (!Objects.equals(page.getBackgroundLandscape(), this.getBackgroundLandscape()))
				return false;
			
			// background portrait
			if (!Objects.equals(page.getBackgroundPortrait(), this.getBackgroundPortrait()))
				return false;
			
			// top banner
			if (!Objects.equals(page.getTopBanner(), this.getTopBanner()))
				return false;
			
			// squares
			if (! page.getAllSquares().equals(this.getAllSquares()))
				return false;

			// is hidden
			if (page.isHidden() != this.isHidden())
				return false;
			
			// is single item page
			if (page.isSingleItemPage() != this.isSingleItemPage())
				return false;
			
			// is home
			if (page.isHome() != this.isHome())
				return false;
			
			// tab icon
			if (!Objects.equals(page.getTabIcon(), this.getTabIcon()))
				return false;
			
			// tab icon width
			if (page.getTabIconWidth() == null ? this.getTabIconWidth() != null
					: !page.getTabIconWidth().equals(this.getTabIconWidth()))
				return false;
			
			// tab icon height
			if (page.getTabIconHeight() == null ? this.getTabIconHeight() != null
					: !page.getTabIconHeight().equals(this.getTabIconHeight()))
				return false;
			
			// tab icon is mask
			if (page.getTabIconIsMask() != this.getTabIconIsMask())
				return false;
			
			// tab title hidden
			if (page.getTabTitleHidden() != this.getTabTitleHidden())
				return false;
			

			// getScrollSquaresOverBanner
			if (page.getScrollSquaresOverBanner() != this.getScrollSquaresOverBanner())
				return false;

			// hideNavBar hideToolbar
			if (page.hideNavBar() != this.hideNavBar())
				return false;
			if (page.hideToolbar() != this.hideToolbar())
				return false;
			
			// don't compare: showFollow, single and double size
			return true;
			
		}

		return false;
	}


}
