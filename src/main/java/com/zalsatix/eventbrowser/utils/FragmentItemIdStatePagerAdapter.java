/*
 * Backs a ViewPager with fragments tracked by item id rather than by position, so a page that
 * moves keeps its fragment and saved state. instantiateItem and destroyItem queue adds and removes
 * on one FragmentTransaction shared across the pager's update cycle, and finishUpdate commits it.
 * Two maps link fragments and ids both ways, and a sparse array holds the saved state of destroyed
 * pages by id. saveState and restoreState carry both across recreation, and restored fragments the
 * pager never asks for again are removed at the next finishUpdate.
 */
package com.zalsatix.eventbrowser.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An ViewPagerAdapter for using the {@link FragmentManager} to
 * manage a collection of fragments that identifies fragments by item-ids and not by position.
 */
public abstract class FragmentItemIdStatePagerAdapter extends PagerAdapter {
	private static final String TAG = "FragmentItemIdAdapter";
	private static final boolean DEBUG = true;

	private static final String KEY_FRAGMENT = "fragment";

	private final FragmentManager mFragmentManager;
	
	private FragmentTransaction mCurTransaction = null;

	private LongSparseArray<Fragment.SavedState> mSavedState = new LongSparseArray<Fragment.SavedState>();
	protected Map<Fragment, Long> mFragmentToItemIdMap = new HashMap<Fragment, Long>();
	protected Map<Long, Fragment> mItemIdToFragmentMap = new HashMap<Long, Fragment>();
	private Set<Fragment> mUnusedRestoredFragments = new HashSet<Fragment>();

	private Fragment mCurrentPrimaryItem = null;

	public FragmentItemIdStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	public abstract Fragment getItem(int position);
	
	/**
	 * Update the Fragment associated with a specified position.
	 */
	protected abstract void refreshItem(Fragment fragment, int position);

	/**
	 * 
	 * Generate unique ID for the item. By default item ID is same as its position index in the adapter.
	 * Override this function if you like to keep your Fragments' Ids as positions change.
	 * 
	 * @param position
	 * @return unique ID
	 */
	public long getItemId(int position) {
		// With this default, ids follow positions, so an item that moves to another position is
		// matched to the fragment built for that position.
		return position;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// If we already have this item instantiated, there is nothing
		// to do.  This can happen when we are restoring the entire pager
		// from its saved state, where the fragment manager has already
		// taken care of restoring the fragments we previously had instantiated.
		final long itemId = getItemId(position);
		Fragment fragment = mItemIdToFragmentMap.get(itemId);
		if (fragment != null) {
			if (DEBUG)
				Log.v(TAG, "Returning cached fragment: #" + itemId + ": f=" + fragment);
			// Taking the fragment off the unused set keeps finishUpdate from removing a restored
			// fragment the pager still shows. refreshItem then brings it up to date with the item
			// now at this position.
			mUnusedRestoredFragments.remove(fragment);
			
			refreshItem(fragment, position);
			
			return fragment;
		}

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		fragment = getItem(position);
		if (DEBUG)
			Log.v(TAG, "Adding item #" + itemId + ": f=" + fragment);
		mFragmentToItemIdMap.put(fragment, itemId);
		mItemIdToFragmentMap.put(itemId, fragment);
		// State saved when this id's fragment was destroyed is handed to the new fragment, so a
		// page that left and came back, even at another position, resumes as it was.
		Fragment.SavedState fss = mSavedState.get(itemId);
		if (fss != null) {
			fragment.setInitialSavedState(fss);
		}

		// New pages start hidden from the menu and the user; setPrimaryItem turns both on only for
		// the page being shown.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mCurTransaction.add(container.getId(), fragment);

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		destroyFragment((Fragment) object);
	}

	private void destroyFragment(Fragment fragment) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		
		// A fragment missing from the map gives a null id. Nothing is saved for it, but it is
		// still removed in the transaction.
		Long itemId = mFragmentToItemIdMap.remove(fragment);
		mItemIdToFragmentMap.remove(itemId);
		if (DEBUG)
			Log.v(TAG, "Removing item #" + itemId + ": f=" + fragment + " v=" + fragment.getView());

		if (itemId != null) {
			mSavedState.put(itemId, mFragmentManager.saveFragmentInstanceState(fragment));
		}

		mCurTransaction.remove(fragment);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		
		Fragment fragment = (Fragment) object;
		
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		
		if (!mUnusedRestoredFragments.isEmpty()) {
			for (Fragment fragment : mUnusedRestoredFragments) {
				destroyFragment(fragment);
			}
			
			mUnusedRestoredFragments.clear();
		}
		
		if (mCurTransaction != null) {
			// Committing while allowing state loss lets updates run after the host has saved its
			// state. Executing pending transactions right away attaches the added fragments before
			// this method returns.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's object is its fragment, and a view belongs to that page when it is the
		// fragment's root view.
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = null;
		// Saved states go in as two parallel arrays in id order, and each added fragment goes in
		// under "fragment" plus its id. With neither present, null is returned.
		if (mSavedState.size() > 0) {
			state = new Bundle();
			long[] itemIds = new long[mSavedState.size()];
			Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
			for (int i = 0; i < mSavedState.size(); i++) {
				itemIds[i] = mSavedState.keyAt(i);
				fss[i] = mSavedState.valueAt(i);
			}
			state.putLongArray("itemIdsForState", itemIds);
			state.putParcelableArray("states", fss);
		}
		for (Map.Entry<Fragment, Long> entry : mFragmentToItemIdMap.entrySet()) {
			Fragment f = entry.getKey();
			if (f != null && f.isAdded()) {
				if (state == null) {
					state = new Bundle();
				}
				String key = KEY_FRAGMENT + entry.getValue();
				mFragmentManager.putFragment(state, key, f);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			long[] itemIds = bundle.getLongArray("itemIdsForState");
			Parcelable[] fss = bundle.getParcelableArray("states");
			mFragmentToItemIdMap.clear();
			mItemIdToFragmentMap.clear();
			mUnusedRestoredFragments.clear();
			mSavedState.clear();
			if (fss != null) {
				for (int i = 0; i < fss.length; i++) {
					// itemIds and states were written as parallel arrays, so index i of one
					// matches index i of the other.
					mSavedState.put(itemIds[i], (Fragment.SavedState) fss[i]);
				}
			}
			for (String key : bundle.keySet()) {
				if (key.startsWith(KEY_FRAGMENT)) {
					// Example: key "fragment42" gives id 42, and "fragment-7" gives -7, since ids
					// made from hashed node ids can be negative.
					Long itemId = Long.parseLong(key.substring(KEY_FRAGMENT.length()));
					Fragment f = mFragmentManager.getFragment(bundle, key);
					if (f != null) {
						f.setMenuVisibility(false);
						mFragmentToItemIdMap.put(f, itemId);
						mItemIdToFragmentMap.put(itemId, f);
					} else {
						Log.w(TAG, "Bad fragment at key " + key);
					}
				}
			}
			
			// Every restored fragment counts as unused until instantiateItem claims it; any still
			// unclaimed at the next finishUpdate are destroyed.
			mUnusedRestoredFragments.addAll(mFragmentToItemIdMap.keySet());
		}
	}
}
