/*
 * Builds one clickable toolbar icon for a Setting. getView creates a padded ImageView and loads
 * the setting's icon URL through Picasso into a Target, which tints the bitmap with the activity's
 * text colour. Clicking wraps the setting's link id in a temporary Tile inside a Node and opens
 * the dispatcher's tile activity with that node as the "node" extra.
 */
package com.zalsatix.eventbrowser.page.toolbar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Tile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ToolbarTileItem {
    private Setting setting;
    private IliActivity iliActivity;
    private ImageView icon;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a target referenced nowhere
     * else could be collected before onBitmapLoaded runs.
     */
    private Target target;

    public ToolbarTileItem(IliActivity iliActivity, Setting setting) {
        this.iliActivity = iliActivity;
        this.setting = setting;
    }

    public View getView() {
        icon = new ImageView(iliActivity);
        int padding = IliActivity.dpToPixels(15);
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                icon.setImageBitmap(bitmap);
                // The tint is applied after each load, so the icon takes the activity's current
                // text colour.
                icon.setColorFilter(iliActivity.getTextColor());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };
        icon.setPadding(padding,0,padding,0);
        icon.setImageBitmap(null);
        // A null or whitespace-only URL leaves the icon INVISIBLE rather than GONE, so it still
        // takes its 15 dp padding on each side in the toolbar.
        if(setting.getIcon() != null && !setting.getIcon().trim().isEmpty()) {
            icon.setVisibility(View.VISIBLE);
            // The bitmap is scaled to 25 dp square before it reaches the target.
            Picasso.with(IliApplication.getInstance()).load(setting.getIcon()).resize(IliActivity.dpToPixels(25),IliActivity.dpToPixels(25)).into(target);
        }else {
            icon.setVisibility(View.INVISIBLE);
        }
        icon.setOnClickListener(getOnClickListener(icon));
        return icon;
    }

    public  View.OnClickListener getOnClickListener(final View view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = setting.getLinkToId();
                // Clicks do nothing when the setting has no link id, whether null or empty.
                if(id != null && !id.isEmpty()) {
                    Tile tempTile = new Tile();
                    tempTile.setLinkTo(id);
                    // The tile id is derived from the title, so a title "Help" gives
                    // "SettingsHelp", and the node below reuses that id.
                    tempTile.setId(getSettingId(setting));
                    tempTile.setTitle(setting.getTitle());
                    Node node = new Node(tempTile.getId(),"tile",tempTile);
                    node.setDefaultParent();

                    Intent i = new Intent(iliActivity, IliApplication.getInstance().getDispatcher().getTileActivityClass());
                    i.putExtra("node",node);
                    iliActivity.startActivity(i);
                }
            }
        };
    }
    /**
     * Two settings with the same title produce the same id.
     */
    public static String getSettingId(Setting setting){
        return "Settings" + setting.getTitle();
    }

}
