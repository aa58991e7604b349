/*
 * Holds one tile screen's layout as a model: its tiles, the ids of tiles hidden from it,
 * background image paths, text styling and a server timestamp. getTilesList filters hidden tiles
 * out and stores the filtered list back in place of the full one. It also creates an empty
 * hidden-id list when none exists, which addTile needs before it can run. scaleImages rewrites the
 * two orientation background paths to include the screen size. clone copies the fields into a new
 * object whose tile list can be changed without touching this one.
 */
package com.zalsatix.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class Tiles implements Model {

    private Node node;
    private String title;
    private ArrayList<Tile> tilesList;
    /**
     * Ids of tiles that getTilesList leaves out; may be null until getTilesList or
     * setDeactivatedTiles sets it.
     */
    private ArrayList<String> deactivatedTiles;
    /**
     * serverUTCtime is kept as the raw server text and is parsed only in getServerTime.
     */
    private String _id, background, background_landscape, background_portrait,
            serverUTCtime, timelineBackgroundColor, timelineFontColor;
    private String titleFontColor, descFontColor, verticalAlignment, horizontalAlignment,
            fontBackgroundColor;
    private Integer verticalOffset, horizontalOffset;
    private Float titleFontSize, descFontSize, fontBackgroundAlpha;
    private Boolean titleUnderline, border, fontBold;

    public String getId() {
        return _id;
    }

    /**
     * Filters against a copy, because removing from tilesList while indexing over it would skip
     * elements. For example, tiles A, B, C with hidden [B] return [A, C].
     */
    public ArrayList<Tile> getTilesList() {
        if (tilesList == null)
            tilesList = new ArrayList<>();
        final ArrayList<Tile> clone = new ArrayList<>(tilesList);
        if (deactivatedTiles != null) {
            for (String deactivatedId : deactivatedTiles) {
                for (int i = 0; i < tilesList.size(); i++) {
                    final Tile tile = tilesList.get(i);
                    // Every tile with a hidden id is removed from the copy, so duplicate tiles
                    // sharing one id all go.
                    if (tile.getId().equals(deactivatedId)) {
                        clone.remove(tile);
                    }
                }
            }
        } else {
            // Creating the list here lets addTile call contains and remove without a null check.
            deactivatedTiles = new ArrayList<>();
        }
        // Stores the filtered copy back, so hidden tiles are dropped from the model for good.
        // Callers get this same list object, and changes made through it change the model.
        tilesList = clone;
        return tilesList;
    }

    public ArrayList<String> getDeactivatedList() {
        if (deactivatedTiles == null) {
            // This fresh list is not stored, so adding ids to it does not hide anything.
            return new ArrayList<>();
        }
        return deactivatedTiles;
    }

    /**
     * Puts the tile first and un-hides its id. Both tilesList and deactivatedTiles must be
     * non-null, which getTilesList or the two setters provide; otherwise this throws
     * NullPointerException.
     */
    public void addTile(Tile tile) {
        tilesList.add(0, tile);
        // remove(Object) drops only the first matching id, so an id listed twice stays hidden.
        if (deactivatedTiles.contains(tile.getId())) {
            deactivatedTiles.remove(tile.getId());
        }
    }

    public String getTimelineBackgroundColor() {
        return timelineBackgroundColor;
    }

    public String getTimelineFontColor() {
        return timelineFontColor;
    }

    public String getTitleFontColor() {
        return titleFontColor;
    }

    public String getDescFontColor() {
        return descFontColor;
    }

    /**
     * A missing value reads as false; the other Boolean getters below do the same.
     */
    public Boolean getTitleUnderline() {
        return (titleUnderline == null) ? false : titleUnderline;
    }

    public Float getTitleFontSize() {
        return titleFontSize;
    }

    public Float getDescFontSize() {
        return descFontSize;
    }

    public Float getFontBackgroundAlpha() {
        return fontBackgroundAlpha;
    }

    public String getFontBackgroundColor() {
        return fontBackgroundColor;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * A missing offset reads as 0.
     */
    public int getVerticalOffset() {
        return verticalOffset == null ? 0 : verticalOffset;
    }

    public int getHorizontalOffset() {
        return horizontalOffset == null ? 0 : horizontalOffset;
    }

    public Boolean getBorder() {
        return border == null ? false : border;
    }

    public Boolean getFontBold() {
        return fontBold == null ? false : fontBold;
    }

    public String getBackground() {
        return background;
    }

    public String getBackgroundLandscape() {
        return background_landscape;
    }

    public String getBackgroundPortrait() {
        return background_portrait;
    }

    /**
     * Parses the server's date text, for example "Tue, 3 Jun 2014 11:05:30 GMT". If that text is
     * null or cannot be parsed, it returns the device's current time instead.
     */
    public Date getServerTime() {
        if (serverUTCtime != null) {
            try {
                // The server's day and month names are English whatever the device's language.
                Date date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US)
                        .parse(serverUTCtime);
                Calendar calendar = Calendar.getInstance();
                // Clearing first ensures no field is left over from the current time before
                // setTime fills the calendar.
                calendar.clear();
                calendar.setTime(date);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTime();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return new Date();
    }

    /**
     * Removes every tile with this id, not just the first. The id must be non-null only if a
     * tile's id is null, since the comparison calls equals on the tile's id.
     */
    public void removeTile(String id) {
        final Iterator<Tile> iterator = tilesList.iterator();
        while (iterator.hasNext()) {
            final Tile tile = iterator.next();
            if (tile.getId().equals(id)) {
                try {
                    iterator.remove();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return "TILE LIST: " + _id + " || " + title;
    }

    public void setTilesList(ArrayList<Tile> tilesList) {
        this.tilesList = tilesList;
    }

    public void setDeactivatedTiles(ArrayList<String> deactivatedTiles) {
        this.deactivatedTiles = deactivatedTiles;
    }

    @Override
    public Tiles clone() {
        final Tiles newTiles = new Tiles();
        newTiles._id = _id;
        newTiles.background = background;
        newTiles.background_landscape = background_landscape;
        newTiles.background_portrait = background_portrait;
        newTiles.serverUTCtime = serverUTCtime;
        newTiles.deactivatedTiles = new ArrayList<>();
        // A new list that holds the same Tile objects. Adding or removing tiles on the copy leaves
        // this list alone, but changes to a Tile show in both.
        newTiles.tilesList = new ArrayList<>(tilesList);
        newTiles.timelineBackgroundColor = timelineBackgroundColor;
        newTiles.timelineFontColor = timelineFontColor;
        newTiles.titleFontColor = titleFontColor;
        newTiles.descFontColor = descFontColor;
        newTiles.titleUnderline = titleUnderline;
        newTiles.titleFontSize = titleFontSize;
        newTiles.descFontSize = descFontSize;
        newTiles.fontBackgroundAlpha = fontBackgroundAlpha;
        newTiles.fontBackgroundColor = fontBackgroundColor;
        newTiles.verticalAlignment = verticalAlignment;
        newTiles.horizontalAlignment = horizontalAlignment;
        newTiles.verticalOffset = verticalOffset;
        newTiles.horizontalOffset = horizontalOffset;
        newTiles.border = border;
        newTiles.fontBold = fontBold;
        return newTiles;
    }

    @Override
    public void scaleImages() {
        final Context context = IliApplication.getInstance().getApplicationContext();
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;

        if (background_landscape != null && !background_landscape.isEmpty()) {
            // For "bg.jpg" on a 1080x1920 screen, the landscape path becomes "bg_1920x1080.jpg"
            // and the portrait path becomes "bg_1080x1920.jpg".
            final int suffixIndex = background_landscape.lastIndexOf(".");
            background_landscape = background_landscape.substring(0, suffixIndex)
                    + "_" + screenHeight + "x" + screenWidth
                    + background_landscape.substring(suffixIndex);
        }
        if (background_portrait != null && !background_portrait.isEmpty()) {
            final int suffixIndex = background_portrait.lastIndexOf(".");
            background_portrait = background_portrait.substring(0, suffixIndex)
                    + "_" + screenWidth + "x" + screenHeight
                    + background_portrait.substring(suffixIndex);
        }
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public Node getNode() {
        return node;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
