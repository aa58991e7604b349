/*
 * Builds a page from squares collected off every cached page, picked by "linkto_linkId" keys that
 * a subclass supplies through getSquareIds. The constructor registers a node under the side menu
 * id, takes the home page from the cache tree, resolves the keys and then copies each matching
 * square. Each copied square gets this page as parent, and the source page's child node for it is
 * attached. Layout, colours and backgrounds are delegated to the home page so the listing matches
 * it. The cache tree must already hold its home node and page nodes before a subclass is
 * constructed.
 */
package com.zalsatix.model;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.jsonobjects.PageLayout;
import com.zalsatix.model.jsonobjects.SquareDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseSquareListingPage extends Page {
	
	/**
	 * Holds copies of the source squares, parented to this page's node rather than to their own
	 * pages.
	 */
	private ArrayList<Square> squareItems;
	private Page homePage;
	/**
	 * Consumed while filling: each match removes its key, so the set left behind holds the keys
	 * that matched nothing.
	 */
	private Set<String> squareIds;
	
	private String title;
	private SideMenuNodeId sideMenuNodeId;

	public BaseSquareListingPage(SideMenuNodeId sideMenuNodeId, Set<String> squareIds, String title) {
		this.sideMenuNodeId = sideMenuNodeId;
		node = new Node("", sideMenuNodeId.getId(), this);
		IliApplication application = IliApplication.getInstance();
		this.title = title;
		
		// The home node's model must be a Page, or this cast throws.
		this.homePage = (Page) application.getCacheTree().getHomeNode().getModel();
		
		// Called from the constructor, so a subclass implementation runs before that subclass's
		// own fields are initialised and must not depend on them.
		this.squareIds = getSquareIds(squareIds);
		fillSquareItems();
	}

	public abstract Set<String> getSquareIds(Set<String> squareIds);

	private void fillSquareItems() {
		IliApplication application = IliApplication.getInstance();
		this.squareItems = new ArrayList<Square>();
		
		// Inside the loop, node is the source page's node and shadows the inherited field, which
		// is reached as this.node.
		for (Node node : application.getCacheTree().getPagesNodes()) {
			Page page = (Page) node.getModel();
			List<Square> squares = page.getAllSquares();
			for (Square square : squares) {
				
				String linkTo = square.getLinkto();
				String linkId = square.getLinkId();
				// Menu links count as page links, so a square with linkto "menu" and linkId "42"
				// matches the key "page_42".
				if ("menu".equals(linkTo)) {
					linkTo = "page";
				}
				String squareLinkId = linkTo + "_" + linkId;
				
				if (this.squareIds.contains(squareLinkId)) {
					Square newSquare = new Square(square);
					newSquare.setParent(this.getNode());
					this.squareItems.add(newSquare);
					// Removing the key lets each key pick at most one square, the first found in
					// cache-tree order.
					this.squareIds.remove(squareLinkId);
					
					// The child is looked up with the square's original linkto, so a menu square
					// is searched for as "menu" even though its key used "page".
					this.node.addChild(node.getChild(newSquare.getLinkId(), newSquare.getLinkto()));
				}
			}
		}
	}
	
	@Override
	public PageLayout getPageLayout() {
		return homePage.getPageLayout();
	}

	@Override
	public SquareDetails getSingleSquareDetails() {
		return homePage.getSingleSquareDetails();
	}

	@Override
	public SquareDetails getDoubleSquareDetails() {
		return homePage.getDoubleSquareDetails();
	}

	@Override
	public boolean getScrollSquaresOverBanner() {
		return homePage.getScrollSquaresOverBanner();
	}

	@Override
	public List<Square> getAllSquares() {
		// Returns a copy so callers can sort or trim the list without changing this page's order.
		return new ArrayList<Square>(squareItems);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getTopBanner() {
		return "";
	}

	@Override
	public void scaleImages() {
	}

	@Override
	public String getBackgroundColor() {
		return homePage.getBackgroundColor();
	}
	
	@Override
	public String getPageBackgroundColor() {
		return homePage.getPageBackgroundColor();
	}

	@Override
	public String getFontColor() {
		return homePage.getFontColor();
	}
	
	@Override
	public String getActionBarBackgroundColor() {
		return homePage.getActionBarBackgroundColor();
	}
	
	@Override
	public String getActionBarFontColor() {
		return homePage.getActionBarFontColor();
	}

	@Override
	public String getId() {
		return "";
	}
	
	@Override
	public String toString() {
		return this.sideMenuNodeId.getId() + " " + homePage.toString();
	}

	@Override
	public Boolean hideToolbar() {
		return false;
	}

	@Override
	public Boolean hideNavBar() {
		return false;
	}

	@Override
	public String getBackground() {
		return homePage.getBackground();
	}
	@Override
	public String getBackgroundPortrait() {
		return homePage.getBackgroundPortrait();
	}
	@Override
	public String getBackgroundLandscape() {
		return homePage.getBackgroundLandscape();
	}


	@Override
	public boolean isHome() {
		return true;
	}
	@Override
	public boolean isSingleItemPage() {
		return false;
	}
	@Override
	public void setSquareParent() {
		if (squareItems != null) {
			for (Square square : squareItems) {
				square.setParent(node);
			}
		}
	}
	@Override
	public boolean isHidden() {
		return false;
	}

}
