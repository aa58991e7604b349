/*
 * An animated image view built on Fresco's GenericDraweeView that shows a GIF named by the
 * actualImageUri attribute and restarts its animation whenever it becomes visible. Every
 * constructor runs init, which reads the attribute and installs a controller through setGif;
 * onVisibilityChanged later starts that controller's animatable.
 */
package com.zalsatix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.drawee.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.GenericDraweeView;

public class IliGifProgressBar extends GenericDraweeView {

    public IliGifProgressBar(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init(context, null);
    }

    public IliGifProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public IliGifProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IliGifProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public IliGifProgressBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor no controller is built and the view stays empty.
        if (isInEditMode()) {
            return;
        }

        if (attrs != null) {
            // Reads Fresco's own SimpleDraweeView attributes, so the URI is set in XML exactly as
            // for that view; the array is recycled in the finally block even if setting the GIF
            // throws.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleDraweeView);
            try {
                if (typedArray.hasValue(R.styleable.SimpleDraweeView_actualImageUri)) {
                    setGif(Uri.parse(typedArray.getString(R.styleable.SimpleDraweeView_actualImageUri)));
                }
            } finally {
                typedArray.recycle();
            }
        }
    }

    private void setGif(Uri uri) {
        // Animations play as soon as the image loads, a failed load can be retried by tapping, and
        // the current controller is passed in so Fresco can reuse it.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setTapToRetryEnabled(true)
                .setAutoPlayAnimations(true)
                .setOldController(getController())
                .build();
        setController(controller);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The animation is restarted each time the view becomes visible; a view given no image
        // (made in code, without the attribute, or in edit mode) has no controller.
        if (visibility == View.VISIBLE && getController() != null) {
            Animatable animatable = getController().getAnimatable();
            if (animatable != null) {
                animatable.start();
            }
        }
    }
}
