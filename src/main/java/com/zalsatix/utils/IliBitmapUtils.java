/*
 * Turns photo files and drawables into Bitmaps: the angle findPhotoOrientation reads from EXIF is
 * in degrees, the form rotateImage and getBitmapFromFile take, and getPngByteArrayOfBitmap encodes
 * a finished bitmap. A failed decode or encode becomes an ImageProcessingException.
 */
package com.zalsatix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Bitmap helpers for photos (EXIF rotation, decoding, PNG encoding) and for scaled resources.
 */
public class IliBitmapUtils {

    public static Bitmap scale(Bitmap bitmap, int sizePx) {
        // Both sides become sizePx, so a non-square bitmap is stretched rather than cropped;
        // filtering smooths the scaled pixels.
        return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
    }

    /**
     * Decodes a drawable at the largest power-of-two reduction that still covers the requested
     * size, e.g. a 400x400 image asked at 100x100 is decoded at 100x100 (sample size 4).
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        // Doubles only while one more halving keeps both sides at or above the request, e.g.
        // 400x400 asked at 150x150: 200 is at least 150, so 2; 100 is less, so it stops at 2 and
        // decodes 200x200.
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
                && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        // The flag must be cleared or the second pass would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Degrees the photo must be turned clockwise to stand upright, read from its EXIF data.
     */
    public static int findPhotoOrientation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // A photo without the tag counts as normal and gives 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Flipped and transposed orientations also land here and give 0.
            default:
                return 0;
        }
    }

    public static Bitmap rotateImage(Bitmap source, int angle) {
        // An angle of 0 returns the same instance, not a copy.
        if (angle == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Turning by 90 or 270 swaps the width and height of the new bitmap.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap getBitmapFromFile(File file, int angle) throws ImageProcessingException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile gives null when the file cannot be read or decoded, so the failure is raised
        // as a checked exception.
        if (bitmap == null) {
            throw new ImageProcessingException("Could not decode " + file.getAbsolutePath());
        }
        return rotateImage(bitmap, angle);
    }

    public static byte[] getPngByteArrayOfBitmap(Bitmap bitmap) throws ImageProcessingException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; compress returns false when it
        // fails.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw new ImageProcessingException("Could not encode the image as PNG");
        }
        return stream.toByteArray();
    }
}
