/*
 * Turns one Setting into a side-menu row with its title and an optional remote icon. Tapping the
 * row opens the dispatcher's tile activity for the setting's link. onClick builds a Tile and a
 * Node on the fly from the setting, then passes the node and the title as intent extras.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Tile;
import com.squareup.picasso.Picasso;

/**
 * This represents the setting items, as shown in the side menu.
 * It pretty much handles the click redirect
 */
public class SideBarTileItem extends SideBarItem {

    /**
     * Used by getView for the title and icon, and by onClick for the link.
     */
    private Setting setting;

    public SideBarTileItem(PageActivity pageActivity, int backgroundColor, int fontColor,
                           Setting setting) {
        super(pageActivity, backgroundColor, fontColor);
        this.setting = setting;
    }

    @Override
    public View getView() {
        View listItem = null;

        LayoutInflater inflater = (LayoutInflater) pageActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listItem = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView imageView = (ImageView) listItem.findViewById(R.id.icon);
        TextView tv = (TextView) listItem.findViewById(R.id.title);

        // Clears any earlier bitmap before Picasso fills the icon in asynchronously.
        imageView.setImageBitmap(null);
        // Tint the icon with the side menu colour
        applyColorFilter(imageView);

        if (setting.getIcon() == null || setting.getIcon().trim().isEmpty()) {
            // INVISIBLE rather than GONE keeps the icon's space, so the title lines up with rows
            // that do show an icon.
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // The image is loaded with the application context and resized to 25dp square.
            Picasso.with(IliApplication.getInstance())
                    .load(setting.getIcon())
                    .resize(IliActivity.dpToPixels(25), IliActivity.dpToPixels(25))
                    .into(imageView);
        }


        listItem.setBackgroundColor(backgroundColor);
        tv.setTextColor(fontColor);
        tv.setText(setting.getTitle());

        if (typeface != null) {
            tv.setTypeface(typeface);
        }

        return listItem;
    }

    @Override
    public void onClick(View view) {
        String linkTo = setting.getLinkToId();

        // A setting with no link ignores taps.
        if(linkTo == null || linkTo.isEmpty())
            return;

        // Wrap the setting's link in a tile node created on the fly, so the tile activity can open it.
        Tile tile = new Tile();
        tile.setLinkTo(linkTo);
        // The id is derived from the title. For example, title "Help" gives "SettingsHelp", so two
        // settings with the same title get the same tile id.
        tile.setId("Settings" + setting.getTitle());
        tile.setTitle(setting.getTitle());
        // The node is typed "tile" and wraps the new Tile as its model.
        Node node = new Node(tile.getId(), "tile", tile);
        node.setDefaultParent();

        Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getTileActivityClass());
        intent.putExtra("tileTitle", setting.getTitle());
        // The node travels as an intent extra, so it is serialized into the intent rather than
        // shared by reference.
        intent.putExtra("node", node);
        pageActivity.startActivity(intent);
    }

}
