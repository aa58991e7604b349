/*
 * Lists the user's favorite squares as a side menu page, using the shared square collection of
 * BaseSquareListingPage. Keys come from the caller or, when none are given, from the favorites
 * saved in preferences. The nested comparator keeps the base square ordering and breaks ties by
 * title.
 */
package com.zalsatix.model;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.SquaresComparator;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import java.util.HashSet;
import java.util.Set;

public class FavoritesPage extends BaseSquareListingPage {

	public FavoritesPage(Set<String> squareIds) {
		super(SideMenuNodeId.FAVORITES, squareIds, IliApplication.getInstance().getResources().getString(R.string.favorites));
	}
	
	@Override
	public Set<String> getSquareIds(Set<String> squareIds) {
		if (squareIds != null) {
			return squareIds;
		}
		IliApplication application = IliApplication.getInstance();
		IliPreferencesManager preferencesManager = application.getPreferencesManager();
		return new HashSet<String>(preferencesManager.getFavorites());
	}

	public static class FavoritesSquaresComparator extends SquaresComparator {
		
		@Override
		public int compare(Square lhs, Square rhs) {
			int baseRes = super.compare(lhs, rhs);
			if (baseRes != 0) {
				return baseRes;
			}
			// Ties are broken alphabetically by title; a null title on the left square throws.
			return lhs.getTitle().compareTo(rhs.getTitle());
		}
	}
}
