package com.zalsatix.eventbrowser.page.sidebar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

import java.util.ArrayList;

/**
 * This represents the adapter for the side menu.
 * It handles the list of {@link SideBarItem} to show on the list
 */
public class SideBarAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /** List of items inside menu */
    private ArrayList<SideBarItem> itemList;

    /** The list of elements to be shown */
    private ListView bar;

    /** Toggle for use with the Toolbar*/
    private ActionBarDrawerToggle toggle;

    /** Main layout of activity, for closing/opening side menu */
    protected DrawerLayout mDrawerLayout;

    /** The context where this is shown. */
    protected PageActivity context;


    protected SideBarAdapter(final PageActivity context, ListView sidebar, Toolbar toolbarInput, final DrawerLayout drawerLayout, ArrayList<SideBarItem> list, final DrawerArrowDrawable slider) {
        this.itemList = list;
        this.context = context;
        bar = sidebar;
        // The adapter handles its own row clicks and passes each one to the item at that position.
        bar.setOnItemClickListener(this);
        mDrawerLayout = drawerLayout;
        toggle = new ActionBarDrawerToggle(
                context,
                drawerLayout, toolbarInput,
                R.string.app_name, R.string.app_name) {

            /**
             * Sets the slider icon to its closed state.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Progress 0 draws the slider icon in its closed state, 1 in its open state.
                slider.setProgress(0f);
            }

            /**
             * Invalidates the options menu and sets the slider icon to its open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Redraws the options menu while the drawer is open.
                context.supportInvalidateOptionsMenu();
                slider.setProgress(1f);
            }

            /**
             * Handles the sliding of the pane and the icon.
             *
             * @param slideOffset
             *            Sliding of the slide pane.
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The offset is clamped to 0..1, so overshoot such as 1.05 or -0.02 cannot push
                // the icon past either state.
                slider.setProgress(Math.min(1f, Math.max(0, slideOffset)));
            }
        };

        // Set the drawer toggle as the DrawerListener for the drawer layout
        toggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(toggle);

        // Makes the toggle match the drawer's current open or closed state.
        toggle.syncState();

    }

    /**
     * This is needed for updating this adapter in case of change if its list.
     */
    public void updateSettingsAdapter(ArrayList<SideBarItem> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    /**
     * This is needed for updating this adapter in case of change of its list.
     * Need to propagate an event while updating the settings adapter
     *
     * @param backgroundColor The background colour of the side menu
     * @param fontColor The font colour of the side menu
     */
    public void updateSettingsAdapter(int backgroundColor, int fontColor, ArrayList<SideBarItem> itemList) {
        this.itemList = itemList;
        // Each new item gets the colours before notifyDataSetChanged, so redrawn rows use them.
        for (SideBarItem item: this.itemList) {
            item.updateItemView(backgroundColor, fontColor);
        }
        notifyDataSetChanged();
    }

    /** The adapter, for the side menu, can add items. Use this, rather than public list access */
    public void addItem(int position, SideBarItem sideBarItem){
        // No notifyDataSetChanged here; the caller must refresh the list to show the new row.
        itemList.add(position, sideBarItem);
    }

    /** Getter for the toggle */
    public ActionBarDrawerToggle getToggle() {
        return toggle;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The locale is refreshed before each row is built so resource strings are in the current
        // language.
        context.updateLocale();
        SideBarItem sideBarItem = itemList.get(position);

        // A new view is built for each row and the recycled view is ignored, so item state such as
        // the pages accordion lives in views rebuilt on every refresh.
        View listItem = sideBarItem.getView();

        // The profile header keeps its own padding so it can fill the width; other rows get 20 dp
        // on each side.
        if (!(getItem(position) instanceof ProfileWindowItem)) {
            // this sets the padding of each element of the sidebar
            int padding = IliActivity.dpToPixels(20);
            listItem.setPadding(padding, listItem.getPaddingTop(), padding, listItem.getPaddingBottom());
        }

        return listItem;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        itemList.get(i).onClick(view);
    }

    /**
     * Factory for creating sidebar adapters.
     */
    public static class SideBarAdapterFactory {
        /**
         * Creates and sets up the listener for the stationary side menu
         */
        public SideBarAdapter create(PageActivity context, ListView bar, Toolbar toolbarInput, final DrawerLayout drawerLayout, ArrayList<SideBarItem> list, DrawerArrowDrawable slider) {
            return new SideBarAdapter(context, bar, toolbarInput, drawerLayout, list, slider);
        }

    }
}
