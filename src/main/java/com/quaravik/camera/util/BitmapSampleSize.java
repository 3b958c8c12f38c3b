/*
 * Picks a BitmapFactory sample size from an image's decoded bounds: calculateInSampleSize derives
 * a raw factor from a pixel budget and a minimum side length, and computeSampleSize rounds it to a
 * power of two up to 8, or to a multiple of 8 above that. The options must already hold outWidth
 * and outHeight, as after a bounds-only decode.
 */
package com.quaravik.camera.util;

import android.graphics.BitmapFactory;

public class BitmapSampleSize {


    /**
     * 计算压缩比例
     */
    private static int calculateInSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
        double w = opts.outWidth;
        double h = opts.outHeight;
        // -1 disables a bound. For 4000x3000, 1000 and 1000000, lower is ceil(sqrt(12)) = 4 and
        // upper is 3, so 4 is returned.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                        Math.floor(h / minSideLength));
        // When the pixel budget needs more shrinking than the side limit allows, the budget wins.
        if (upperBound < lowerBound) return lowerBound;

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * 得到缩放比例
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = calculateInSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        // Rounding examples: 3 becomes 4, 5 becomes 8, and 10 becomes (10 + 7) / 8 * 8 = 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
}
