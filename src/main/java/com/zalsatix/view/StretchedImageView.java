package com.zalsatix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalsatix.utils.IliHelperMethods;

/**
 * Image view that fills the width it is given and takes the height that keeps the image's aspect
 * ratio.
 */
public class StretchedImageView extends AppCompatImageView {

    public StretchedImageView(Context context) {
        super(context);
    }

    public StretchedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The image is read on every measure, so a new drawable changes the size at the next
        // layout.
        Drawable drawable = getDrawable();
        // Without an image with a known size the normal measuring is kept.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Only the size of the width spec is used, whatever its mode; the height spec is not
        // consulted.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int[] dimensions = IliHelperMethods.getStretchedMeasuredDimensions(width, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // dimensions holds the width and then the height.
        setMeasuredDimension(dimensions[0], dimensions[1]);
    }
}
