/*
 * A plain integer width and height pair with helpers for the screen size in dp, subtraction,
 * comparison, scaling to fit a container and conversion to a real size. Values are set only by the
 * constructor and by getScreenDpDimensions.
 */
package com.zalsatix.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zalsatix.eventbrowser.IliActivity;

/**
 * Utility class used to represent the dimensions of an object
 */
public class Dimension {

    /**
     * Approximate ratio applied when converting density-based pixels to the
     * real size.
     */
    private static final double REAL_SIZE_RATIO_APPROX = .75;

    private int width, height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Pixel sizes are divided by the display density and rounded, e.g. 1080 px at density 3.0
     * gives 360 dp.
     */
    public static Dimension getScreenDpDimensions(Context context) {

        Dimension dimensions = new Dimension(0, 0);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        // Convert from pixels to density-based pixels
        dimensions.width = Math.round(metrics.widthPixels / metrics.density);
        dimensions.height = Math.round(metrics.heightPixels / metrics.density);
        return dimensions;

    }

    public Dimension minus(Dimension subtrahend) {
        return new Dimension(this.width - subtrahend.width, this.height - subtrahend.height);
    }

    /**
     * True only when both sides are strictly smaller; being equal in either dimension gives false.
     */
    public boolean smallerThan(Dimension dimension) {
        return (this.width < dimension.width && this.height < dimension.height);
    }

    /**
     * Dividing by the larger ratio makes the result fit both ways, e.g. 1920x1080 into 960x720 has
     * ratios 2.0 and 1.5 and gives 960x540; a smaller object is scaled up the same way.
     */
    public Dimension fitIn(Dimension container) {
        // Resize to fit in space available without changing the ratio
        double ratio = Math.max(this.width / (double) container.width, this.height / (double) container.height);
        return new Dimension((int) (width / ratio), (int) (height / ratio));
    }

    public Dimension toRealSize(){
        return new Dimension((int)(IliActivity.dpToPixels(this.width) * REAL_SIZE_RATIO_APPROX),
                (int)(IliActivity.dpToPixels(this.height) * REAL_SIZE_RATIO_APPROX));
    }
}
