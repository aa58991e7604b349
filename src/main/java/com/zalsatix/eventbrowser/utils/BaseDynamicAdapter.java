/*
 * Adapts a list of Node objects to pager pages, with one fragment per node. It keeps a snapshot of
 * the previous list so that, after updateNodes, getItemPosition can tell for each live fragment
 * whether its node was dropped, stayed or moved. Item ids come from node ids, so the id-keyed base
 * class reuses a fragment and its saved state wherever its node lands. Subclasses build fragments,
 * map a fragment back to its node, give titles and refresh a reused fragment.
 */
package com.zalsatix.eventbrowser.utils;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.chat.ChatFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicAdapter extends FragmentItemIdStatePagerAdapter {

	private static final String TAG = "FragmentStatPgrAdapter";

	protected List<Node> currentNodes;

	private List<Node> oldNodes;

	private Fragment mCurrentFragment;

	public BaseDynamicAdapter(FragmentManager fm, List<Node> currentNodes) {
		super(fm);

		this.currentNodes = currentNodes;
		this.oldNodes = new ArrayList<Node>();
	}

	public void updateNodes(List<Node> currentNodes) {
		// The outgoing list is copied, so the snapshot stays fixed. The incoming list is kept by
		// reference, so later changes the caller makes to it show up here.
		this.oldNodes = new ArrayList<Node>(this.currentNodes);
		this.currentNodes = currentNodes;
	}

	protected abstract Node getNodeFromFragment(Fragment fragment);

	@Override
	public abstract CharSequence getPageTitle(int position);

	public Node getNodeAt(int position) {
		return this.currentNodes.get(position);
	}
	
	public Fragment getFragmentInstanceAt(int position){
		
		return mItemIdToFragmentMap.get(getItemId(position));
		
	}

	@Override
	public Fragment getItem(int position) {

		Node node = this.currentNodes.get(position);

		return createFragmentFromNode(node);
	}

	@Override
	public int getCount() {

		return this.currentNodes.size();
	}

	@Override
	public long getItemId(int position) {
		
		// Nodes with equal ids map to the same item id, which lets the base class find the
		// fragment already built for a node after it moves. The id's hashCode is widened to a
		// long, so item ids can be negative.
		return this.currentNodes.get(position).getId().hashCode();
	}

	@Override
	public int getItemPosition(Object object) {

		Log.d(TAG, "getItemPosition " + object);

		Fragment fragment = (Fragment) object;

		Node fragmentNode = getNodeFromFragment(fragment);

		// indexOf matches by Node.equals. Example: with old [A, B, C] and new [A, C], A's fragment
		// gets POSITION_UNCHANGED, B's gets POSITION_NONE and is destroyed, and C's is refreshed
		// and moves from 2 to 1.
		int newIndex = currentNodes.indexOf(fragmentNode);

		int lastIndex = oldNodes.indexOf(fragmentNode);

		Node nodeInNew = (newIndex < 0) ? null : currentNodes.get(newIndex);

		Node nodeInOld;

		if (lastIndex < 0) {

			// oldNodes starts empty, so this throws for any fragment asked about before
			// updateNodes has run once.
			throw new IllegalStateException();
		} else {
			nodeInOld = oldNodes.get(lastIndex);
		}

		int hashOld = (nodeInOld == null) ? 0 : nodeInOld.hashCode();
		int hashNew = (nodeInNew == null) ? 0 : nodeInNew.hashCode();

		Log.d(TAG,
				String.format("oldNode = (%d) %s, newNode = (%d) %s, position = %d, oldPosition = %d",
						hashOld, nodeInOld, hashNew, nodeInNew, newIndex, lastIndex));

		if (newIndex < 0) {

			return POSITION_NONE;

		} else {

			if (newIndex == lastIndex) {

				refreshItem(fragment, newIndex);

				return POSITION_UNCHANGED;

			} else {

				refreshItem(fragment, newIndex);

				return newIndex;

			}
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		
		if (mCurrentFragment != object) {
			if (object instanceof ListFragment) {
				mCurrentFragment = ((ListFragment) object);
			} else {

				// Any primary fragment that is not a ListFragment must be an IliFragment, or this
				// cast throws ClassCastException.
				mCurrentFragment = (IliFragment) object;
			}
		}
		super.setPrimaryItem(container, position, object);
	}

	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}
 
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		/**
		 * Chat fragments are never destroyed; the position may be out of date, the fragment is not
		 */
		if(object instanceof ChatFragment )
		{
			return ;
		}
		
		super.destroyItem(container, position, object);
	}

	@Override
	protected abstract void refreshItem(Fragment fragment, int position);

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	protected abstract Fragment createFragmentFromNode(Node node);

	protected abstract void openTile(Node node, String tabName);

}
