/*
 * Turns image data into a bitmap of an exact size in two steps. decodeResource reads the stream
 * into memory and decodes it with a power-of-two reduction that keeps the result at least as large
 * as the target. createScaledBitmap then crops the centre to the target's aspect ratio and draws
 * it at the target size.
 */
package com.zalverel.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes and crops images to a target size.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP
    }

    /**
     * Decodes the stream with the largest power-of-two sample size that still covers the target
     * size. The stream is read whole first, since its bounds are needed before decoding; a
     * failed read throws a RuntimeException.
     */
    public static Bitmap decodeResource(InputStream inputStream, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int read; (read = inputStream.read(buffer)) != -1;) {
                bytes.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        byte[] data = bytes.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Without resetting this flag, the second decode would again return only the bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: a 400x300 image for a 100x75 target passes at 2 (200x150) and at 4 (100x75) but
        // stops before 8, since 50 is below 100. It therefore decodes at sample 4, giving 100x75.
        while (options.outWidth / (options.inSampleSize * 2) >= dstWidth
                && options.outHeight / (options.inSampleSize * 2) >= dstHeight) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * A dstWidth x dstHeight bitmap of the source's centre, cut to the target's aspect ratio.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        Rect srcRect;
        // Example: 400x300 into 100x100. 1.33 exceeds 1.0, so width = 300*100/100 = 300 and left =
        // 50, keeping columns 50 to 350 of every row; a 300x400 source takes the other branch and
        // keeps rows 50 to 350.
        if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
            int width = srcHeight * dstWidth / dstHeight;
            int left = (srcWidth - width) / 2;
            srcRect = new Rect(left, 0, left + width, srcHeight);
        } else {
            int height = srcWidth * dstHeight / dstWidth;
            int top = (srcHeight - height) / 2;
            srcRect = new Rect(0, top, srcWidth, top + height);
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }
}
