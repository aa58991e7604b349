/*
 * Decides whether a tile should open outside the app and, if it should, launches its link with a
 * view intent.
 */
package com.zalsatix.eventbrowser.tiledetail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Tile;

public class TileHelper {
    private static final String TAG = TileHelper.class.getSimpleName();

    /**
     * Returns true only when the tile is marked for the browser and attemptUrlOpen leaves a
     * non-null URL that has been passed to an ACTION_VIEW intent. Callers finish their activity
     * when it returns true.
     */
    public static boolean startInBrowser(Tile tile, Context context) {
        // check if should open in browser instead
        if (tile.inBrowser()) {
            String url = tile.getLinkTo();
            try {
                // If attemptUrlOpen throws, url keeps the tile's raw link and a toast is shown,
                // and the view intent below is still started with that link.
                url = TileFragment.attemptUrlOpen(context, url, true);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFound when trying to open URL: " + url, e);
                Toast.makeText(context, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
            }
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }
}
