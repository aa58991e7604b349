/*
 * Lets an image loader deliver a downloaded bitmap straight into this layout's background, because
 * the layout itself is the Picasso Target. On success the bitmap is wrapped in a BitmapDrawable,
 * tiled in both directions when repeat is set; on failure the background turns black. The repeat
 * flag is read only when the bitmap arrives, so setRepeat must be called before the load
 * completes.
 */
package com.zalsatix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class IliPageFragmentBackground extends RelativeLayout implements Target {

    private boolean repeat;

    public IliPageFragmentBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        // Resources come from the application instance, not from this view's context.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(IliApplication.getInstance().getResources(), bitmap);

        if (repeat) {
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        // setBackground exists only from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bitmapDrawable);
        } else {
            setBackgroundDrawable(bitmapDrawable);
        }

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        setBackgroundColor(getResources().getColor(R.color.black));
    }

    /**
     * Nothing is shown while loading, so the existing background stays until success or failure.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {}

}
