/*
 * Hosts a tile list and, on demand, a single opened tile in one content frame, swapping between
 * them with flip and slide animations. setArguments prepares the child TileListFragment from the
 * node passed under TILE_LIST_NODE_INTENT. openTile replaces the list with a TileFragment that
 * carries a close button, and closeTile swaps back. tileFragment and tileNode are set only while a
 * tile is open, and that state drives view restoration, event updates and back handling.
 */
package com.zalsatix.eventbrowser.livestream;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;

import java.util.ArrayList;
import java.util.Iterator;

public class AnimationFragment extends IliFragment {

	private TileListFragment tileListFragment = null;

	private TileFragment tileFragment;

	private Node parentNode;
	private Node tileNode;

	public static final String TILE_LIST_NODE_INTENT = "tile_list_node";

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// The bundle must hold the node; the same node becomes parentNode and, under the key
		// "node", the child list's argument.
		Node currentNode = (Node) getArguments().getSerializable(
				TILE_LIST_NODE_INTENT);
		Bundle bundle = new Bundle();
		bundle.putSerializable("node", currentNode);
		bundle.putBoolean("none", true);
		tileListFragment = IliApplication.getInstance().getDispatcher()
				.getTileListFragmentInstance();
		tileListFragment.setArguments(bundle);
		parentNode = currentNode;
	}

	@Override
	public Node getNode() {
		return parentNode;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_animation, container,
				false);
		super.onCreateViewEnd(inflater, view, savedInstanceState);
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (tileListFragment != null) {
			// Add the fragment
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, tileListFragment)
					.commit();
		}
		super.onViewCreatedEnd(view, savedInstanceState);
	}

	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// If a tile was open, the list is swapped out for it again, so the restored view shows the
		// tile rather than the list.
		if (tileFragment != null) {
			getChildFragmentManager().beginTransaction()
					.remove(tileListFragment)
					.add(R.id.content_frame, tileFragment).commit();
		}
		super.onViewStateRestoredEnd(savedInstanceState);
	}

	public void openTile(Node node) {
		tileNode = node;
		tileFragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
		Bundle bundle = new Bundle();
		bundle.putSerializable("node", tileNode);
		tileFragment.setArguments(bundle);
		// The close button is built here and handed to the tile fragment, so tapping it runs
		// closeTile on this host.
		View closeButton = getCloseButton();
		FrameLayout.LayoutParams closeLayout = getCloseLayout();
		tileFragment.setExtraView(closeButton, closeLayout);
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out)
				.remove(tileListFragment)
				.add(R.id.content_frame, tileFragment).commit();
	}

    private View getCloseButton() {
        ImageView closeButton = new ImageView(getActivity());
		closeButton.setImageResource(R.drawable.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTile();
            }
        });
		return closeButton;
	}

    private FrameLayout.LayoutParams getCloseLayout() {
        // A 16 dp square anchored top-right; setMargins takes pixels, so the two offsets of 10 are
        // raw pixels, not dp.
        FrameLayout.LayoutParams close = new FrameLayout.LayoutParams(IliActivity.dpToPixels(16), IliActivity.dpToPixels(16));
        close.gravity = Gravity.TOP | Gravity.RIGHT;
		close.setMargins(0, 10, 10, 0);
		return close;
	}

    public void closeTile() {
		tileListFragment.setAnimate(false);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_down, R.anim.none)
                .remove(tileFragment)
				.add(R.id.content_frame, tileListFragment).commit();
		// Clearing both fields marks that no tile is open, so getBackHandler returns null and
		// restoration keeps the list.
		tileFragment = null;
		tileNode = null;
	}

	@Override
	public void setNode(Node node) {
		this.parentNode = node;
		// The node's model must be a Tiles; the update reaches the list through updateStateless
		// only once the list exists.
		Tiles tiles = (Tiles) node.getModel();
		if(tileListFragment != null) {
			tileListFragment.updateStateless(tiles.getTilesList());
		}
	}

	/**
	 * Applies an update to the list and closes the open tile if it was deactivated. Tile node ids
	 * carry a "tile" prefix before the plain id, so a deactivated id "42" closes an open node
	 * whose id is "tile42". Returns the list's tile count after the update.
	 */
	public int updateEvent(Node node) {
		Tiles tiles = (Tiles) node.getModel();
		ArrayList<String> deactivatedList = tiles.getDeactivatedList();
		ArrayList<Tile> tilesList = tiles.getTilesList();
		tileListFragment.handleUpdate(tilesList, deactivatedList);
		if(tileNode != null) {
			for(String id: deactivatedList) {
				if(tileNode.getId().equals("tile" + id)) {
					closeTile();
					break;
				}
			}
		}
		return tileListFragment.getCurrentTiles().size();
	}

	/**
	 * With no open tile there is no back handling here, so null lets the caller fall back to its
	 * own.
	 */
	public IliActivity.OnBackHandler getBackHandler() {
		if(tileFragment == null) {
			return null;
		}
		return tileFragment.getBackHandler();
	}

	/**
	 * Guards both a missing list fragment and a null tile list, returning 0 for each.
	 */
	public int getTilesCount(){
		if(tileListFragment != null){
			if (tileListFragment.getCurrentTiles() == null) return 0;
			return tileListFragment.getCurrentTiles().size();
		}
		return 0;
	}
}
