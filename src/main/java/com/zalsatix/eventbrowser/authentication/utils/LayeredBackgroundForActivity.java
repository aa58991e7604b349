/*
 * Acts as a Picasso target that makes a loaded image the window background of an activity,
 * optionally drawn over a solid color. The activity is held weakly, so each callback first checks
 * that it still exists and otherwise does nothing. On success the bitmap is stretched to the
 * screen size and, when a color was given, stacked above a ColorDrawable in a LayerDrawable. On
 * failure only the color is applied, and nothing changes if no color was given; onPrepareLoad
 * leaves the current background as it is.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.zalsatix.eventbrowser.IliApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class LayeredBackgroundForActivity implements Target {

    private Integer backgroundColor;
    /**
     * Held weakly so a pending image load does not keep a finished activity in memory.
     */
    WeakReference<Activity> activity;

    /**
     * Set color to null to avoid adding a color background under the background image.
     * @param backgroundColor color or null.
     */
    public LayeredBackgroundForActivity(Activity activity, Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.activity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Activity act = this.activity.get();
        if (act == null) return;

        DisplayMetrics displaymetrics = IliApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        int h = displaymetrics.heightPixels;
        int w = displaymetrics.widthPixels;
        // Stretches to the exact screen size without keeping the aspect ratio, and without
        // filtering; for example a 500x500 image on a 1080x1920 screen becomes 1080x1920.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(act.getResources(), scaledBitmap);
        bitmapDrawable.setGravity(Gravity.CENTER);
        if (this.backgroundColor != null) {
            ColorDrawable layer = new ColorDrawable(this.backgroundColor);
            // A LayerDrawable draws its first layer at the bottom, so the color shows only where
            // the image is transparent.
            Drawable[] layers = {layer, bitmapDrawable};
            LayerDrawable result = new LayerDrawable(layers);
            act.getWindow().setBackgroundDrawable(result);
        } else {
            act.getWindow().setBackgroundDrawable(bitmapDrawable);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Activity act = this.activity.get();
        if (act == null || backgroundColor == null) return;

        ColorDrawable layer = new ColorDrawable(backgroundColor);
        act.getWindow().setBackgroundDrawable(layer);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
