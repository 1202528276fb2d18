/*
 * Estimates a bitmap's dominant color by finding, for red, green and blue separately, the value
 * that occurs most often among its pixels, then combining the three into one opaque color.
 */
package app.color;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DominantColor {
    public static int dominantColor(@NonNull Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int numPixels = w * h;
        int[] pixels = new int[numPixels];
        // The ARGB_4444 copy keeps only 4 bits per channel, so close shades fall together.
        Bitmap nudeBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
        nudeBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        nudeBitmap.recycle();

        List<HashMap<Integer, Integer>> rgbCounts = new ArrayList<HashMap<Integer, Integer>>();
        rgbCounts.add(new HashMap<Integer, Integer>());
        rgbCounts.add(new HashMap<Integer, Integer>());
        rgbCounts.add(new HashMap<Integer, Integer>());

        for (int i = 0; i < numPixels; ++i) {
            int c = pixels[i];
            int[] rgb = {Color.red(c), Color.green(c), Color.blue(c)};
            for (int rgbIndex = 0; rgbIndex < 3; ++rgbIndex) {
                Integer rgbCount = rgbCounts.get(rgbIndex).get(rgb[rgbIndex]);
                if (rgbCount == null) rgbCount = 0;
                rgbCounts.get(rgbIndex).put(rgb[rgbIndex], rgbCount + 1);
            }
        }

        // Channels are chosen independently, so the result may match no pixel, and a bitmap with
        // no pixels yields black.
        int[] dominantRgb = new int[3];
        for (int rgbIndex = 0; rgbIndex < 3; ++rgbIndex) {
            int maxSoFar = 0;
            int numTimes = 0;
            for (Map.Entry<Integer, Integer> entry : rgbCounts.get(rgbIndex).entrySet()) {
                // Strict greater-than keeps the first tied value in HashMap iteration order, and
                // numTimes ends up holding the winning channel value.
                if (entry.getValue() > maxSoFar) {
                    maxSoFar = entry.getValue();
                    numTimes = entry.getKey();
                }
            }
            dominantRgb[rgbIndex] = numTimes;
        }
        int dominantColor = Color.rgb(dominantRgb[0], dominantRgb[1], dominantRgb[2]);

        return dominantColor;
    }
}
