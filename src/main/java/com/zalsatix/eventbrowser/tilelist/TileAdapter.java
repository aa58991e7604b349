/*
 * Builds the rows of a tile list, choosing one of two layouts for each tile: a calendar design
 * with a date and a short description, or a normal design. The constructor copies the display
 * settings once from the Tiles model and the hosting activity, so later changes to that model do
 * not restyle rows. getView inflates a row, loads the tile image through Picasso, then styles the
 * title, the calendar fields and the text panel's color, alignment and offsets. getItemViewType
 * picks the layout that getView inflates.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.utils.IliHelperMethods;
import com.zalsatix.view.StretchedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TileAdapter extends ArrayAdapter<Tile> {
    /**
     * View type ids returned by getItemViewType. They must stay in the range 0 to
     * TILE_VIEW_TYPE_COUNT minus one, because getViewTypeCount reports that count to the list.
     */
    public static final int TILE_CALENDAR_DESIGN = 0;
    public static final int TILE_NORMAL_DESIGN = 1;
    public static final int TILE_VIEW_TYPE_COUNT = 2;
    /**
     * The list that getCount, getItem, getView and getItemViewType all read. It starts as the list
     * handed to the superclass, and setTiles swaps only this reference, not the superclass's.
     */
    private List<Tile> tiles;
    private Tiles mTiles;
    private int textBackground;
    private int textColor;
    private String timelineBackgroundColor;
    private String timelineFontColor;
    private String titleFontColor;
    private String descFontColor;
    private Boolean titleUnderline;
    private Float titleFontSize;
    private Float descFontSize;
    /**
     * When null, the parsed background color is applied as is; otherwise its alpha is adjusted
     * through IliHelperMethods before use.
     */
    private Float fontBackgroundAlpha;
    private String fontBackgroundColor;
    private String verticalAlignment;
    private String horizontalAlignment;
    private int verticalOffset;
    private int horizontalOffset;
    private Boolean border;
    private Boolean fontBold;


    /**
     * The context must be an IliActivity, since the text colors are read through a cast. All style
     * values are copied here, so a Tiles object changed afterwards does not affect this adapter.
     */
    public TileAdapter(Context context, int resource, int textViewResourceId, Tiles tiles) {
        super(context, resource, textViewResourceId, tiles.getTilesList());
        this.tiles = tiles.getTilesList();
        this.mTiles = tiles;
        textBackground = ((IliActivity) getContext()).getTextBackgroundColor();
        textColor = ((IliActivity) getContext()).getTextColor();
        timelineBackgroundColor = mTiles.getTimelineBackgroundColor();
        timelineFontColor = mTiles.getTimelineFontColor();
        titleFontColor = mTiles.getTitleFontColor();
        descFontColor = mTiles.getDescFontColor();
        titleUnderline = mTiles.getTitleUnderline();
        titleFontSize = mTiles.getTitleFontSize();
        descFontSize = mTiles.getDescFontSize();
        fontBackgroundAlpha = mTiles.getFontBackgroundAlpha();
        fontBackgroundColor = mTiles.getFontBackgroundColor();
        verticalAlignment = mTiles.getVerticalAlignment();
        horizontalAlignment = mTiles.getHorizontalAlignment();
        verticalOffset = mTiles.getVerticalOffset();
        horizontalOffset = mTiles.getHorizontalOffset();
        border = mTiles.getBorder();
        fontBold = mTiles.getFontBold();
    }

    public void setTiles(List<Tile> tiles) {
        this.tiles = tiles;
    }

    @Override
    public int getCount() {
        return tiles.size();
    }

    public List<Tile> getTiles() {
        return tiles;
    }

    @Override
    public Tile getItem(int position) {
        return tiles.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        final Tile tile = tiles.get(position);


        // Reuse the view only when it was built for this same tile
        if (convertView != null && convertView.getTag() == tile) {
            // The comparison is by reference, so an equal but newly created Tile object still gets
            // a fresh row. Returning early also means every row below is styled exactly once,
            // right after inflation.
            return convertView;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if(viewType == TILE_CALENDAR_DESIGN) {
            rowView = inflater.inflate(R.layout.tile_item_calendar, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.tile_item, parent, false);
        }
        // The tag records which Tile this row was built for, which makes the reuse check above
        // possible.
        rowView.setTag(tile);
        // To load the feature image
        final StretchedImageView imageView = (StretchedImageView) rowView.findViewById(R.id.image);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        ImageView imgViewNotification = (ImageView) rowView.findViewById(R.id.tile_item_notification_imageView);
        final IliApplication application = IliApplication.getInstance();
        // This only turns the badge on; nothing in this method hides it.
        if(application.getNotificationTracker().shouldBeNotified(null, tile.getNode()))
            imgViewNotification.setVisibility(View.VISIBLE);
        // The first attempt shows the default placeholder while loading. On failure, onError
        // retries the same URL once with the failed placeholder, and that retry has no callback,
        // so no further retries follow.
        Picasso.with(application)
                .load(tile.getImageUrl())
                .placeholder(R.drawable.default_image)
                .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                Picasso.with(application)
                                        .load(tile.getImageUrl())
                                        .placeholder(R.drawable.default_image_failed)
                                        .into(imageView);
                            }
                        }
                );

        // To load the title
        TextView txtViewTitle = (TextView) rowView.findViewById(R.id.title);
        String tileTitle = null;
        if (tile.getTitle() != null && !tile.getTitle().isEmpty()) {
            tileTitle = tile.getTitle();
            txtViewTitle.setText(tileTitle);
            txtViewTitle.setBackgroundColor(textBackground);
            txtViewTitle.setTextColor(textColor);

            // A null showName leaves the title visible; only an explicit false hides it.
            if(tile.showName() != null && !tile.showName()) {
                txtViewTitle.setVisibility(View.GONE);
            } else {
                txtViewTitle.setVisibility(View.VISIBLE);
            }

        }
        else if (viewType != TILE_CALENDAR_DESIGN) {
            txtViewTitle.setVisibility(View.GONE);
        }
        // Load necessary settings for a calendar tile
        String tileDescription = null;
        if (viewType == TILE_CALENDAR_DESIGN) {
            // The activity title replaces tileTitle, so the block below styles that text instead.
            // Visibility set above is not reset, so a title hidden by showName stays hidden even
            // though its text is replaced.
            tileTitle = tile.getActivityTitle();

            TextView txtViewDescription = (TextView) rowView.findViewById(R.id.calendar_description);
            TextView txtViewDate = (TextView) rowView.findViewById(R.id.calendar_date);

            // The device's 12- or 24-hour setting decides how the activity time is formatted.
            boolean use24HourFormat = DateFormat.is24HourFormat(getContext());

            // Date of activity
            String dateLabel = IliHelperMethods.getCleanDateFormat(tile.getActivityDate(),
                    use24HourFormat,
                    tile.getDontShowTime());
            // A null label leaves the date view exactly as inflated.
            if(dateLabel != null) {
                txtViewDate.setText(dateLabel);
                // Every configured color string must be in a form Color.parseColor accepts, or it
                // throws IllegalArgumentException; empty or null strings are skipped.
                if(timelineFontColor != null && !timelineFontColor.isEmpty())
                    txtViewDate.setTextColor(Color.parseColor(timelineFontColor));
                if(timelineBackgroundColor != null && !timelineBackgroundColor.isEmpty())
                    txtViewDate.setBackgroundColor(Color.parseColor(timelineBackgroundColor));
                if(fontBold)
                    txtViewDate.setTypeface(null, Typeface.BOLD);
            }

            // Short description
            tileDescription = tile.getShortDescription();
            // An empty or missing description removes the description view from the layout
            // entirely.
            if (tileDescription != null && !tileDescription.isEmpty()) {
                txtViewDescription.setText(tileDescription);
                if(descFontSize != null)
                    txtViewDescription.setTextSize(descFontSize);
                if(descFontColor != null && !descFontColor.isEmpty())
                    txtViewDescription.setTextColor(Color.parseColor(descFontColor));
                if(fontBold)
                    txtViewDescription.setTypeface(null, Typeface.BOLD);
            } else {
                txtViewDescription.setVisibility(View.GONE);
            }
        }

        if (tileTitle != null && !tileTitle.isEmpty()) {
            // The underline span covers the whole title, from index 0 to its length.
            if(titleUnderline) {
                SpannableString content = new SpannableString(tileTitle);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                txtViewTitle.setText(content);
            } else
                txtViewTitle.setText(tileTitle);
            if(titleFontSize != null)
                txtViewTitle.setTextSize(titleFontSize);
            if(titleFontColor != null && !titleFontColor.isEmpty())
                txtViewTitle.setTextColor(Color.parseColor(titleFontColor));
            if(fontBold)
                txtViewTitle.setTypeface(null, Typeface.BOLD);
        } else {
            txtViewTitle.setVisibility(View.GONE);
        }


        // The text panel is styled only when the title or the description has text. For a normal
        // tile, tileDescription is still null here, so only its title counts.
        if((tileDescription != null && !tileDescription.isEmpty()) ||
                (tileTitle != null && !tileTitle.isEmpty())) {
            // Get the layout behind the text
            LinearLayout linearLayoutWithBackground = (LinearLayout) rowView.findViewById(R.id.linearLayout_textBackground);
            if (fontBackgroundColor != null && !fontBackgroundColor.isEmpty()) {
                // For example, an alpha value turns the parsed color into the same color with
                // adjusted transparency; without one, the parsed color is used directly.
                linearLayoutWithBackground.setBackgroundColor(fontBackgroundAlpha != null?
                        IliHelperMethods.adjustAlphaInColor(Color.parseColor(fontBackgroundColor), fontBackgroundAlpha)
                        : Color.parseColor(fontBackgroundColor));
            }

            // Rules are added to the freshly inflated row's params, so they do not pile up across
            // rows. A null verticalAlignment or horizontalAlignment would make the string switch
            // throw NullPointerException, and any unknown value falls back to centering.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutWithBackground.getLayoutParams();
            switch (verticalAlignment) {
                case "top":
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case "bottom":
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case "center":
                default:
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            // "leading" maps to START and "trailing" to END.
            switch (horizontalAlignment) {
                case "leading":
                    linearLayoutWithBackground.setHorizontalGravity(Gravity.START);
                    break;
                case "trailing":
                    linearLayoutWithBackground.setHorizontalGravity(Gravity.END);
                    break;
                case "center":
                default:
                    linearLayoutWithBackground.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            }

            // Offsets are stored in dp and converted to pixels before they become margins.
            int newHorizontalOffset = IliActivity.dpToPixels(horizontalOffset);
            int newVerticalOffset = IliActivity.dpToPixels(verticalOffset);
            boolean horizontalOffsetNegative = horizontalOffset < 0;
            boolean verticalOffsetPositive = verticalOffset > 0;

            // A non-negative horizontal offset becomes a left margin and a negative one a right
            // margin. A positive vertical offset becomes a top margin, otherwise a bottom margin.
            // For example, horizontalOffset -8 and verticalOffset 4 give left 0, top the pixel
            // size of 4 dp, right the pixel size of 8 dp and bottom 0.
            params.setMargins(horizontalOffsetNegative ? 0 : Math.abs(newHorizontalOffset),
                    verticalOffsetPositive ? Math.abs(newVerticalOffset) : 0,
                    horizontalOffsetNegative ? Math.abs(newHorizontalOffset) : 0,
                    verticalOffsetPositive ? 0 : Math.abs(newVerticalOffset));

            linearLayoutWithBackground.setLayoutParams(params);

            linearLayoutWithBackground.requestLayout();
        }

        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for tiles flagged with the calendar design and 1 for all others, and getView
        // inflates the matching layout.
        if (tiles.get(position).hasNewCalendarTileDesign())
            return TILE_CALENDAR_DESIGN;
        return TILE_NORMAL_DESIGN;
    }

    @Override
    public int getViewTypeCount() {
        return TILE_VIEW_TYPE_COUNT;
    }

}
