package com.quaravik.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaravik.camera.application.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /** Decoded pictures keep at most about this many pixels. */
    private static final int MAX_PIXELS = 1280 * 1280;

    /**
     * Decodes the picture at path, sampled down to at most MAX_PIXELS; null when it cannot be
     * decoded.
     */
    public static Bitmap decodeBitmap(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only pass: reads the size without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // A non-positive size means the file is missing or is not a decodable picture.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        // computeSampleSize's third argument is a pixel count; -1 leaves the side length free.
        opts.inSampleSize = BitmapSampleSize.computeSampleSize(opts, -1, MAX_PIXELS);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Scales bitmap so its longer side is size (never up); null stays null.
     */
    public static Bitmap scale(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same object, not a copy, when it is already small enough.
        if (longer <= size) {
            return bitmap;
        }
        // For example, 4000x3000 with size 1000 gives 1000x750. Math.max keeps a very thin picture
        // at least 1 pixel wide.
        int w = Math.max(1, bitmap.getWidth() * size / longer);
        int h = Math.max(1, bitmap.getHeight() * size / longer);
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Saves bitmap as a JPEG named fileName in AppConfig.imageDir and returns its absolute path,
     * or null when it cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap, int quality, String fileName) {
        File dir = new File(AppConfig.imageDir);
        dir.mkdirs();
        // An existing file with this name is overwritten.
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
