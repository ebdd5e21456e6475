/*
 * Decodes in two passes: a bounds-only pass fills outWidth and outHeight, getSampleSize turns them
 * and the size asked into inSampleSize, and a second pass decodes the pixels at that scale. Files
 * go through decodeStream, which opens a fresh stream from the content resolver for each pass,
 * because the first pass reads its stream; resources are decoded by id both times.
 */
package com.rentavan.clevx.otg.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.provider.DocumentFile;

import java.io.InputStream;

/**
 * Decodes images scaled down by a power of two to about the size asked; null when they can't be
 * decoded.
 */
public class BitmapsHelper {

    public static Bitmap decodeBitmapFromFile(Context context, DocumentFile file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, file, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return decodeStream(context, file, options);
    }

    public static Bitmap decodeBitmapFromResources(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    private static Bitmap decodeStream(Context context, DocumentFile file, BitmapFactory.Options options) {
        // Starts as null so the finally block can close it even when opening throws; any exception
        // in opening or decoding gives null.
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(file.getUri());
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            SilentCloser.close(in);
        }
    }

    /**
     * The largest power of two that keeps both sides at least as large as asked.
     */
    private static int getSampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        // Example: a 4000x3000 image asked at 500x500 doubles to 2 and then 4, but stops before 8
        // because 3000/8 is 375, so it decodes at 1000x750.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
