/*
 * Page adapter that shows one fragment per tile node, for a single tile or a whole list. Nodes are
 * chosen once by arrangeNodes and passed to the IliDynamicAdapter base. On each update updateNodes
 * keeps the inherited changedNodes and changedFragments lists index-aligned: it drops nodes that
 * are no longer sent and puts the new ones at the front.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliDynamicAdapter;
import com.zalsatix.model.Tile;

import java.util.ArrayList;
import java.util.HashSet;

public class TilesDynamicAdapter extends IliDynamicAdapter {


    /**
     * Returns only the given tile node, or the nodes of all given tiles when
     * multiple is set.
     */
    private static ArrayList<Node> arrangeNodes(boolean multiple, Node tileNode, ArrayList<Tile> tiles) {
        ArrayList<Node> filteredNodes = new ArrayList<Node>();
        // In single mode the tiles list is ignored, so it may be empty or null.
        if(!multiple) {
            filteredNodes.add(tileNode);
            return filteredNodes;
        } else {
            for(Tile tile : tiles)
                filteredNodes.add(tile.getNode());

            return filteredNodes;
        }
    }
    
    /**
     * Creates a tile dynamic adapter for a series of tiles.
     */
    public TilesDynamicAdapter(FragmentManager fm, ViewPager pager, boolean multiple,
                               Node tileNode, ArrayList<Tile> tiles) {
        super(fm, pager, arrangeNodes(multiple, tileNode, tiles));
        // Base setup runs only after the node list has been handed over.
        super.initialize();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Every node's model must be a Tile, or this cast fails.
        return ((Tile) getNodes().get(position).getModel())
                .getTitle();

    }


    @Override
    protected Fragment createFragment(Node node) {
        Fragment fragment;
        Bundle fragmentBundle = new Bundle();
        // The tile fragment reads its node from the "node" argument.
        fragmentBundle.putSerializable("node", node);
        fragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();

        fragment.setArguments(fragmentBundle);
        return fragment;
    }



    @Override
    protected boolean updateNodes(Node source, ArrayList<Node> newNodes, ArrayList<String> deactivated) {
        boolean triggerUpdate = false;

        // Node and fragment lists are shared with the base class, so they are only changed under
        // its lock.
        synchronized (synchronize) {
            ArrayList<Tile> newTiles = new ArrayList<Tile>(newNodes.size());
            for(Node newNode : newNodes) newTiles.add((Tile) newNode.getModel());

            HashSet<String> tileNames = new HashSet<String>();
            // The existing node ids in changedNodes are compared with "tile" plus the tile id, so
            // this prefix must match theirs.
            for(Tile tile : newTiles) tileNames.add("tile" + tile.getId());


            // always add to the left, always remove with index decrease.
            for (int i = 0; i < changedNodes.size(); i++) {


                if (!tileNames.contains(changedNodes.get(i).getId())) {
                    changedNodes.remove(i);
                    // Removing at the same index keeps fragments aligned with nodes; i-- rechecks
                    // the element that moved into slot i.
                    changedFragments.remove(i);
                    triggerUpdate = true;
                    i--;
                }
            }

            // adding
            int index = newTiles.size();
            if(changedNodes.size() > 0) {
                Node firstNode = changedNodes.get(0);
                for(int i = 0; i < newTiles.size(); i++)
                    if(firstNode.getId().equals("tile" + newTiles.get(i).getId())) {
                        index = i;
                        break;
                    }
            }

            // Walks back from the tile just before the current first node, prepending each, so the
            // order is kept. Example: nodes [t3,t4] and new [t1,t2,t3] give t4 removed, index 2,
            // then [t1,t2,t3].
            for (int i = index - 1; i >= 0; i--) {
                Node tileNode = newTiles.get(i).getNode();
                changedNodes.add(0, tileNode);
                changedFragments.add(0, createFragment(tileNode));
                triggerUpdate = true;
            }
        }

        return triggerUpdate;

    }



    @Override
    protected IliDynamicAdapter instance() {
        // Returns a fresh, empty adapter in multi-tile mode on the same manager and pager.
        return new TilesDynamicAdapter(fm, pager,
                true, null, new ArrayList<Tile>());
    }
}
