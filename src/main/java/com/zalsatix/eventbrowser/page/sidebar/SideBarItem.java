package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * One row of the side menu. Each item builds its own view and handles the tap on its row.
 */
public abstract class SideBarItem {

    protected PageActivity pageActivity;
    protected int backgroundColor;
    protected int fontColor;
    /** The app font for the row texts; null keeps the default font. */
    protected Typeface typeface;

    public SideBarItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        this.pageActivity = pageActivity;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
        // Read once per item; a null result leaves this row in the default font.
        this.typeface = IliActivity.getTypeFace();
    }

    /**
     * Called whenever the row is built, so state-dependent labels are recomputed each time.
     */
    public abstract View getView();

    /**
     * Gets the tapped row view, so an item can update that row in place.
     */
    public abstract void onClick(View view);

    /**
     * Tints a side menu icon through the dispatcher's colour util.
     */
    public void applyColorFilter(ImageView imageView) {
        IliApplication.getInstance().getDispatcher().getColorUtilInstance().filterSidebarIcons(pageActivity, imageView);
    }

    /**
     * Takes new colours; they show the next time the row view is built.
     */
    public void updateItemView(int backgroundColor, int fontColor) {
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
    }

    /**
     * Builds a plain row (drawer_list_item) with the given icon and title, in this item's colours.
     */
    protected View getItemView(int iconResId, CharSequence title) {
        LayoutInflater inflater = (LayoutInflater) pageActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root parameters apply only once the list
        // attaches it.
        View listItem = inflater.inflate(R.layout.drawer_list_item, null);
        ImageView imageView = (ImageView) listItem.findViewById(R.id.icon);
        TextView tv = (TextView) listItem.findViewById(R.id.title);

        imageView.setImageResource(iconResId);
        applyColorFilter(imageView);
        tv.setText(title);

        listItem.setBackgroundColor(backgroundColor);
        tv.setTextColor(fontColor);

        if (typeface != null) {
            tv.setTypeface(typeface);
        }
        return listItem;
    }

    /**
     * What a profile row offers: login or signup for a logged-out user, else the profile.
     */
    public enum Functionality {
        LOGIN_OR_SIGNUP,
        PROFILE
    }
}
