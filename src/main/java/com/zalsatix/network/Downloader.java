/*
 * Fetches images and raw bytes over URLConnection. downloadBitmap decodes a stream into a Bitmap,
 * choosing inSampleSize from the reported content length. It retries with a larger sample size
 * after a null decode, an IOException or an OutOfMemoryError, and other failures return null.
 * cacheBitmapToStorage wraps downloadBitmap and writes the decoded result as a PNG into the app's
 * files directory. retrieveData reads a whole response into memory without decoding it.
 */
package com.zalsatix.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalsatix.eventbrowser.IliApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
    /**
     * downSample must be at least 1; a maxFileSize of zero or less means 2,000,000 bytes.
     */
    public static Bitmap downloadBitmap(String url, int downSample, int maxFileSize) throws IllegalArgumentException {
        if (downSample < 1) {
            throw new IllegalArgumentException("Down sample cannot be less than 1");
        }

        if (maxFileSize <= 0) {
            maxFileSize = 2_000_000;
        }

        Bitmap bm = null;
        InputStream in;

        Log.e("DOWNLOADING", url);

        try {

            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            in = conn.getInputStream();

            // Raise the sample size until the expected decoded size fits the limit
            int contentLength = conn.getContentLength();
            int sampleSize = downSample;
            // Example: length 8,000,000 with limit 2,000,000 and downSample 1 gives 8,000,000/1 >
            // limit, so 2, then 8,000,000/4 is not above the limit, so 2 stays. The loop stops
            // once the value passes 16, so 32 is the largest. An unknown length of -1 never
            // exceeds the limit, which leaves downSample as it is.
            while (contentLength / (sampleSize * sampleSize) > maxFileSize && sampleSize <= 16) {
                sampleSize *= 2;
            }

            try {
                // A sample size of 1 decodes at full resolution without options.
                if (sampleSize > 1) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    bm = BitmapFactory.decodeStream(new BufferedInputStream(in), null, options);
                } else {
                    bm = BitmapFactory.decodeStream(new BufferedInputStream(in));
                }
            } finally {
                in.close();
            }

            // A null decode retries through a new connection with double the sample size, up to 8;
            // from 1 that is 2, 4, 8.
            if (bm == null && sampleSize < 8) {
                return downloadBitmap(url, sampleSize * 2, maxFileSize);
            }

            return bm;
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing resource returns null at
            // once instead of retrying; the same holds for a malformed URL below.
            Log.e("Downloader", "Error loading image " + url);
            return null;
        } catch (MalformedURLException e) {
            Log.e("Downloader", "Error loading image " + e, e);
            return null;
        } catch (IOException e) {
            Log.e("Downloader", "Error loading image " + e, e);

            // This ladder doubles downSample, not the computed sampleSize: 1 to 2 to 4 to 8, then
            // null, so at most four attempts from 1.
            if (downSample < 8) {
                return downloadBitmap(url, downSample * 2, maxFileSize);
            }

            return null;
        } catch (OutOfMemoryError e) {
            Log.e("Downloader", "Error loading image " + e, e);

            // Out of memory follows the same doubling ladder, so a smaller decode is tried before
            // giving up.
            if (downSample < 8) {
                return downloadBitmap(url, downSample * 2, maxFileSize);
            }

            return null;
        } catch (Throwable t) {
            Log.e("Downloader", "Error loading image " + t, t);
            return null;
        }
    }

    public static Bitmap cacheBitmapToStorage(String url, int downSample, int maxFileSize) {

        // Only URLs starting with "http" are fetched; a null url throws here, outside the try.
        if (!url.startsWith("http")) {
            return null;
        }

        // The file name is the last path segment, e.g. "a/b/pic.jpg" becomes "pic.jpg", so URLs
        // ending in the same name share one file.
        String cachedPictureName = url.substring(url.lastIndexOf("/") + 1);
        Context context = IliApplication.getInstance().getApplicationContext();
        File cachedPictureFile = new File(context.getFilesDir(), cachedPictureName);
        Bitmap cachedBitmap = null;
        try {
            cachedBitmap = Downloader.downloadBitmap(url, downSample, maxFileSize);
            if (cachedBitmap == null) return null;
            cachedPictureFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(cachedPictureFile);
            cachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception ex) {
            Log.e("CACHING IMAGE", ex.getMessage());
            Log.e("CACHING IMAGE", cachedPictureName);
            // Removes a partly written file, so a failed attempt leaves no broken image behind.
            if (cachedPictureFile.exists()) cachedPictureFile.delete();
            return null;
        }

        return cachedBitmap;
    }

    public static byte[] retrieveData(String url) throws IOException {
        URL imageUrl = new URL(url);
        URLConnection ucon = imageUrl.openConnection();
        // Reads in 2048-byte chunks until end of stream, with no size limit, and any IOException
        // reaches the caller.
        byte[] buffer = new byte[2048];
        BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int current = 0;
        while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, current);
        }

        bis.close();

        byte[] data = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return data;
    }
}
