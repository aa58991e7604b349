package com.zalsatix.eventbrowser.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.model.Page;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;

import java.util.ArrayList;

/**
 * Dynamic Adapter that changes its content by notifying the Viewpager:
 * - notifyDataSetChanged()
 *
 * Steps to use this Adapter:
 * use update() : notifies the view pager after changes
 *
 */
public abstract class IliDynamicAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
{


	protected Object synchronize = new Object();

    // The Parent View Pager
	protected ViewPager pager;
	protected FragmentManager fm;

	// The Fragments old list
	private ArrayList<Fragment> fragments;

	// the Nodes old list
	private ArrayList<Node> nodes;
	
	// changed fragments list
	protected ArrayList<Fragment> changedFragments;
	
	// changed Nodes list
	protected ArrayList<Node> changedNodes;

	// Was I Changed ?
	private boolean hasChanged;

	// Last selected page position
	private int lastPosition;

	/**
	 * 
	 * @param pager The ViewPager that holds the adapter
	 * @param nodes The ArrayList of Nodes to Load its Fragments
	 */
	protected IliDynamicAdapter(FragmentManager fm, ViewPager pager, ArrayList<Node> nodes)
	{
		super(fm);
		this.fm = fm;
		this.pager = pager;
		hasChanged = false;
		lastPosition = 0;
		// listen to slides listeners
		pager.addOnPageChangeListener(this);
		// initialize the nodes arrayList from the given list
		this.nodes = new ArrayList<Node>(nodes);
		// The changed list begins as a copy of the shown one, so at first the two match.
		this.changedNodes = new ArrayList<Node>(nodes);
		// the fragments are created in initialize()
		fragments = new ArrayList<Fragment>();
	}

	// Create the fragments using a given Node
	protected abstract Fragment createFragment (Node target);

		// initialize the adapter
	protected void initialize()
	{
		// Must be called after construction; until then changedFragments is null and
		// getChangedCount throws.
		for(
			Node target : changedNodes	)
		{
			fragments.add(createFragment(target));
		}
		
	    changedFragments = new ArrayList<Fragment>(fragments);
	}

	/**
	 * Check if one of the nodes list has changed
	 * @return 
	 */
	public boolean hasChanged () { return hasChanged; }

	/**
	 * 
	 * @return The Current Active Fragments
	 */
	protected ArrayList<Fragment> getFragments () { return new ArrayList<Fragment>(fragments); }

	/**
	 * 
	 * @return The Current Active Nodes
	 */
	protected ArrayList<Node> getNodes () { return nodes; }

	// Returns the adapter instance
	protected abstract IliDynamicAdapter instance();

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	
	public int getChangedCount() {
		return changedFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Titles come from the shown list, so they match the fragments the pager shows.
		Node node = nodes.get(position);
		if (node.getType() == NodeType.Tile)
			return ((Tile) node.getModel()).getTitle();
		if (node.getType() == NodeType.TileList)
		{
			Tiles tiles = (Tiles) node.getModel();
			// A list title carries its count, e.g. "News(3)" for three tiles.
			return tiles.getTitle() + "(" + Math.abs(tiles.getTilesList().size()) + ")";
		}
		if (node.getType() != NodeType.Page)
			throw new IllegalArgumentException("Ili Dynamic Adapter: Node is of Illegal type " + node.getType());
		return ((Page) node.getModel()).getTitle();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Every page is dropped and rebuilt on each change; fragments are never reused across
		// updates.
		return POSITION_NONE;
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position)
	{
		  if(hasChanged()){
              // notify the pager about the changes
			  int oldShowingPosition=oldToNewIndex(lastPosition);
			if (position > lastPosition) // swipe to right
				oldShowingPosition += 1;
			
			if (position < lastPosition) // swipe to left
				oldShowingPosition -= 1;
			// Runs only while a change is pending; notifyDataSetChanged itself returns early if
			// not.
			notifyDataSetChanged();
	        try
	        {
	        	// try to update the current item
	        	this.pager.setCurrentItem(oldShowingPosition);
	        }
	        catch (Exception e)
	        {
	        	
	        }
	        // change the old position to the one the pager shows
	        lastPosition=pager.getCurrentItem();
	    }
	    else
	        lastPosition=position;
	}
	 
	
	public void update (Node key, ArrayList<Node> list, ArrayList<String> order) {
		// update/check if updated
		if(updateNodes(key, list, order))
		    hasChanged=true;
		// if the current position is not there anymore
		if (oldToNewIndex(pager.getCurrentItem()) < 0)
		{

			int	currentItem = pager.getCurrentItem();

			int newPosition = 0;

			// begin with second degree
			for (int attempt = 1; attempt < nodes.size(); ++attempt)
			{
				// Left attempt
				if (currentItem - attempt >= 0)
				{
					newPosition = oldToNewIndex(currentItem - attempt);

					if (newPosition != -1)
						break;
				}
				// RightAttempt
				if (currentItem + attempt < nodes.size())
				{
					newPosition = oldToNewIndex(currentItem + attempt);

					if (newPosition != -1)
						break;
				}
				
			}

			notifyDataSetChanged();
			try
			{
				pager.setCurrentItem(newPosition);
			}
			catch (Exception e)
			{
				
			}
		}
        Log.e("UPDATE","----");
	toString();
	}

	/**
	 * Update the content of the old Node to the new one and vise versa
	 * 
	 *
	 * @note this is the basic implementation of the class in the event of (
	 * Add , update , remove ) the insertion/change/delete of one node in the
	 * list , Assume that Nodes in the list is unique Primary Key is Node.getID
	 * This Method replaces the current nodeList with the the new one
	 *
	 * @return true if the list has been changed, otherwise false
	 */
	protected abstract boolean updateNodes (Node key, ArrayList<Node> list, ArrayList<String> ord);

	/**
	 *
	 * @return Index Of the Node in the Changed List
	 */
	protected int newIndexOf (Node target) {
		for (int i = 0 ; i < changedNodes.size() ; i ++)
		{
			Node cur_node = changedNodes.get(i);
			// If The Two of them is null return i
			if (cur_node == null && target == null) return i;
			// If both of them is not null
			if (cur_node != null && target != null)
			{
				// Nodes match by id, not by object, so a new copy of a node still counts as the
				// same page.
				if (cur_node.getId().equals(target.getId()))
					return i;
			}
		}
		return -1;
	}

		/**
	 *
	 * @return Index Of the Node in the Old List
	 */
	protected int oldIndexOf (Node target) {
		for (int i = 0 ; i < nodes.size() ; i ++)
		{
			Node cur_node = nodes.get(i);
			// If The Two of them is null return i
			if (cur_node == null && target == null) return i;
			// If both of them is not null
			if (cur_node != null && target != null)
			{
				if (cur_node.getId().equals(target.getId()))
					return i;
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param oldIndex
	 * @return new index if found , -1 if not found
	 */
	public int oldToNewIndex (int oldIndex) {
		// A negative index is not checked and makes nodes.get throw.
		if(oldIndex>=nodes.size()) return -1;
			return newIndexOf(nodes.get(oldIndex));
	}

	/**
	 * @param newIndex
	 * @return old index if found , -1 if not found
	 */
	public int newToOldIndex (int newIndex) {
		if(newIndex>=changedNodes.size()) return -1;
			return oldIndexOf(changedNodes.get(newIndex));
	}

	/**
	 * Take it into the uptodate instance
	 */
	private void synchronizeInstance () {	
		// update the changed into the old ones
		fragments = new ArrayList<Fragment>(changedFragments);
		changedFragments = new ArrayList<Fragment>(changedFragments);
		// update the changed into the old ones
		nodes = new ArrayList<Node>(changedNodes);
		changedNodes = new ArrayList<Node>(changedNodes);
		Log.e("SYNC", "---");
		toString();
	}

	@Override
	public void notifyDataSetChanged() {
		Log.e("KINAN","KK");
		// Nothing is swapped or reloaded unless update reported a change.
		if(!hasChanged)
			return ;
		Log.e("KINAN","SS");		
		synchronized (synchronize){
		Log.e("KINAN","RR");
			hasChanged = false;
		    // Worked out before the lists are swapped, while the current item still indexes the
		    // old list.
		    final int oldShowingPosition=oldToNewIndex(pager.getCurrentItem());

			// The listener is removed so the page moves made here do not call onPageSelected
			// again.
			pager.removeOnPageChangeListener(this);
			try
			{
			    pager.setCurrentItem(0);
			}
			catch (Exception e)
			{
			  
			 }
		

		// update the adapter Nodes
		synchronizeInstance();

		// reattach the adapter so the pager reloads its pages
	        pager.setAdapter(this);
	        // Only restores the page if it survived the change; otherwise the pager stays at 0.
	        if(oldShowingPosition >= 0 && oldShowingPosition < getCount()){
			try
			{
			    pager.setCurrentItem(oldShowingPosition);
			}
			catch (Exception e)
			{
			  
			 }
	        }
			pager.addOnPageChangeListener(this); 
		}
	}

	@Override
	public String toString () {
		Log.e("TO STRING",hasChanged+"");
		for(Node a:nodes)
		Log.e("OLD",  (a==null)?"null || chat" : a.toString());
Log.e("----","------");
		for(Node a:changedNodes)
		Log.e("NEW", (a==null)?"null || chat":a.toString());
Log.e("----","------");
		String res = this.getClass ().getSimpleName () + " { ";
			res += "changed: " + hasChanged;
			res += ", count: " + getCount();
			res += ", changed count: " + changedNodes.size();

			res += ", content: [";

			for (Node curNode : nodes) {
				res += "\"" + ((curNode != null) ? curNode.toString() : "null") + "\", ";
			}

			res += "]";


			res += ", changed contents: [";

			for (Node curNode : changedNodes) {
				res += "\"" + ((curNode != null) ? curNode.toString() : "null") + "\", ";
			}

			res += "]";


		res += " } ";

		return res;
	}

}
